/*
 * Server calls for certificates. One registers the device's public key to obtain SN and DN; the
 * other sends text and the signature made by WskhCertData for verification.
 */
package cn.com.selmelin.android.wskh.module.khlc.data;

import android.util.Base64;

import cn.com.selmelin.android.util.EasyHttpEngine;

import java.security.PublicKey;

import org.json.JSONObject;

/**
 * 证书申请与签名核验
 */
public class WskhZssqData {

    /**
     * 登记设备生成的公钥，成功时返回证书序列号SN和主题DN
     */
    public static JSONObject applyCert(String sjh, String khxm, PublicKey publicKey) {
        // The public key's encoded form is sent as Base64 without line breaks.
        String key = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
        return EasyHttpEngine.request("/wskh/cert",
                WskhStepData.params("sjh", sjh, "khxm", khxm, "publicKey", key)).getJson();
    }

    /**
     * 服务器核验原文的签名，成功时返回签名流水recordid
     */
    public static JSONObject detachedSign(String SN, String DN, String text, String sign) {
        return EasyHttpEngine.request("/wskh/sign",
                WskhStepData.params("SN", SN, "DN", DN, "text", text, "sign", sign)).getJson();
    }
}
