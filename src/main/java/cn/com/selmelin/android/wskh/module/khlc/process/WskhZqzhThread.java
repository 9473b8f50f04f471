/*
 * Background task that fetches an agreement by id and shows its HTML in a dialog, ticking the
 * agreement's checkbox when the dialog is built.
 */
package cn.com.selmelin.android.wskh.module.khlc.process;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.widget.dialog.CustomDialog2;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhZqzhData;

import org.json.JSONObject;

/**
 * 证券账户后台任务
 */
public class WskhZqzhThread extends InterruptThread {

    public WskhZqzhThread(Context context) {
        super(context);
    }

    /**
     * 从服务器取协议内容并显示，打开即视为已阅读，勾选该协议
     */
    public void showHtxy(String id, LinearLayout[] htxys, final String title, final CheckBox checkBox,
                         TextView textView) {
        // The fetch runs on the worker and only the dialog work is posted to uiHandler. A failure
        // shows the server's note and opens nothing.
        final JSONObject jo = WskhZqzhData.getXynr(id);
        if (!jo.optBoolean("success")) {
            MsgBuilder.sendMsg(uiHandler, 5, jo.optString("note"));
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                CustomDialog2 dialog = new CustomDialog2(context, R.layout.html_layout,
                        new CustomDialog2.DialogCreateListener() {
                            @Override
                            public void onCreate(LinearLayout contentRootView) {
                                WebView webView = contentRootView.findViewById(R.id.html_view);
                                // With a null base URL, the XYNR string is loaded as an HTML page
                                // encoded in UTF-8.
                                webView.loadDataWithBaseURL(null, jo.optString("XYNR"), "text/html", "UTF-8", null);
                            }
                        }, R.style.zt_dialog);
                dialog.setCloseViewCreateListener(new CustomDialog2.DialogCloseViewCreateListener() {
                    @Override
                    public void onCreate(LinearLayout contentRootView, View closeView) {
                        // This runs while the dialog's close view is being created, so the box is
                        // checked as soon as the agreement opens, not when it is closed.
                        checkBox.setChecked(true);
                    }
                });
                dialog.setSizePercent(0.9f, 0.6f);
                dialog.setTitleText(title);
                dialog.show();
            }
        });
    }
}
