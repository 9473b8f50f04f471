/*
 * Background task that sends the answer string to the server for scoring. On success the result
 * goes to the listener through editView. Otherwise the server's note is shown through uiHandler
 * and the listener is not called.
 */
package cn.com.selmelin.android.wskh.module.khlc.process;

import android.content.Context;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.tools.thread.OnEditViewListener;
import cn.com.selmelin.android.wskh.module.khlc.data.NewWskhFxpcData;

import org.json.JSONObject;

/**
 * 风险评测后台任务
 */
public class WskFxpcThread extends InterruptThread {

    public WskFxpcThread(Context context) {
        super(context);
    }

    /**
     * 服务器按答案计算得分cpdf、等级cpdj和等级名称cpdjsm
     */
    public void getFxpcDjAndScore(String wjid, String tmdac, OnEditViewListener<JSONObject> listener) {
        JSONObject jo = NewWskhFxpcData.getFxpcDjAndScore(wjid, tmdac);
        if (jo.optBoolean("success")) {
            editView(listener, jo);
        } else {
            MsgBuilder.sendMsg(uiHandler, 5, jo.optString("note"));
        }
    }
}
