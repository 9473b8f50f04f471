/*
 * Background tasks for the basic-information step. One shows the branch dialogs on the main
 * thread; the other fetches the photo recognition result into the activity's shared khlcData and
 * then passes it to the listener.
 */
package cn.com.selmelin.android.wskh.module.khlc.process;

import android.content.Context;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.tools.thread.OnEditViewListener;
import cn.com.selmelin.android.wskh.common.Tree;
import cn.com.selmelin.android.wskh.common.dict.YybDialog;
import cn.com.selmelin.android.wskh.module.khlc.WskhActivity;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhJbxxData;
import cn.com.selmelin.android.wskh.module.khlc.om.KhlcData;

import org.json.JSONObject;

/**
 * 基本信息后台任务
 */
public class WskhJbxxThread extends InterruptThread {

    public WskhJbxxThread(Context context) {
        super(context);
    }

    /**
     * 选择营业部
     */
    public void queryYyb(final Tree tree, final YybDialog.YybDialogCallBack callBack) {
        // Dialogs must be built on the main thread, so the dialog is posted to uiHandler even when
        // this runs on a worker.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                new YybDialog(context, tree, callBack).show();
            }
        });
    }

    /**
     * 取服务器对证件照片的识别结果，写入khlcData
     */
    public void getOcrData(WskhActivity activity, OnEditViewListener<JSONObject> listener) {
        JSONObject jo = WskhJbxxData.getOcrData(activity.khlcData.sjh);
        if (!jo.optBoolean("success")) {
            MsgBuilder.sendMsg(uiHandler, 5, jo.optString("note"));
            return;
        }
        KhlcData data = activity.khlcData;
        // Missing keys become empty strings through optString. On failure khlcData is left
        // unchanged and the listener is not called.
        data.khxm = jo.optString("khxm");
        data.zjbh = jo.optString("zjbh");
        data.zjdz = jo.optString("zjdz");
        data.zjyxq = jo.optString("zjyxq");
        data.yzbm = jo.optString("yzbm");
        data.zjfzjg = jo.optString("zjfzjg");
        data.mzdm = jo.optString("mzdm");
        editView(listener, jo);
    }
}
