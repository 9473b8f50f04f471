/*
 * Makes sure the device holds a private key for the customer's certificate. checkCertAndUpdate
 * first looks up the given SN through AndroidSecurity. Only when no key is found and install is
 * set does it generate a key pair on the device and send the public key, with sjh and khxm, to
 * WskhZssqData.applyCert. It then keeps the SN and DN from the reply on the activity's khlcData.
 */
package cn.com.selmelin.android.wskh.module.khlc.process;

import android.content.Context;
import android.text.TextUtils;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.wskh.common.AndroidSecurity;
import cn.com.selmelin.android.wskh.module.khlc.WskhActivity;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhZssqData;

import java.security.KeyPair;

import org.json.JSONObject;

/**
 * 证书检查与安装
 */
public class WskhZssqThread extends InterruptThread {

    public WskhZssqThread(Context context) {
        super(context);
    }

    /**
     * 设备上已有SN的证书返回true；没有且install为true时在设备上生成密钥对、向服务器登记公钥，
     * 服务器返回的SN和DN写入khlcData
     */
    public boolean checkCertAndUpdate(String sjh, String khxm, String SN, String DN, String password,
                                      Boolean install, WskhActivity activity) {
        AndroidSecurity security = AndroidSecurity.getInstance(context);
        // An empty SN skips the key lookup, so a customer without an SN always goes on to the
        // install decision.
        if (!TextUtils.isEmpty(SN) && security.getPrivateKey(SN) != null) {
            return true;
        }
        if (!install) {
            return false;
        }
        try {
            KeyPair keyPair = security.createKeyPair();
            JSONObject jo = WskhZssqData.applyCert(sjh, khxm, keyPair.getPublic());
            // A refusal shows the server's note through MsgBuilder and leaves both the key store
            // and khlcData untouched.
            if (!jo.optBoolean("success")) {
                MsgBuilder.sendMsg(context, 5, jo.optString("note"));
                return false;
            }
            // The private key is stored under the returned SN before khlcData changes. Any
            // exception, such as a reply without SN or DN, is printed and turns into false.
            security.savePrivateKey(jo.getString("SN"), keyPair.getPrivate());
            activity.khlcData.SN = jo.getString("SN");
            activity.khlcData.DN = jo.getString("DN");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
