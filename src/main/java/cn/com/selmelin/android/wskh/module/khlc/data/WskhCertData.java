/*
 * Signs text with the device private key that the given AndroidSecurity returns for a certificate
 * serial number, producing a Base64 SHA256withRSA signature. A missing key or any signing error is
 * raised as CertFailException carrying the reason.
 */
package cn.com.selmelin.android.wskh.module.khlc.data;

import android.util.Base64;

import cn.com.selmelin.android.wskh.common.AndroidSecurity;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * 用设备上的证书私钥签名
 */
public class WskhCertData {

    public static String signMessage(AndroidSecurity security, String SN, String text) throws CertFailException {
        PrivateKey key = security.getPrivateKey(SN);
        if (key == null) {
            throw new CertFailException("证书不存在:" + SN);
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            // The text is encoded as UTF-8, and the signature is Base64 without line breaks, so it
            // fits into one request field.
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new CertFailException(e.getMessage());
        }
    }

    public static class CertFailException extends Exception {
        public CertFailException(String message) {
            super(message);
        }
    }
}
