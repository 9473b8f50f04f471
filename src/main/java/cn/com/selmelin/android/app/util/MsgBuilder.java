/*
 * Builds android.os.Message objects and sends them to an IHandler. MsgHandler runs on the main
 * looper and shows a toast only for what 5; codes 2 and 8 are handled only by the subclass in
 * InterruptThread.
 */
package cn.com.selmelin.android.app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import cn.com.selmelin.android.tools.thread.IHandler;

/**
 * 界面消息：5 提示文字，2 隐藏进度框，8 重新显示进度框
 */
public class MsgBuilder {

    public static Message build(int what) {
        // Message.obtain takes a Message from the pool instead of allocating a new one.
        Message msg = Message.obtain();
        msg.what = what;
        return msg;
    }

    public static void sendMsg(IHandler handler, int what, String text) {
        Message msg = build(what);
        msg.obj = text;
        handler.sendMessage(msg);
    }

    public static void sendMsg(Context context, int what, String text) {
        // Each call creates a new MsgHandler bound to the main looper, so this overload can be
        // called from any thread.
        sendMsg(new MsgHandler(context), what, text);
    }

    /**
     * 主线程上的消息处理
     */
    public static class MsgHandler extends Handler implements IHandler {
        protected Context context;

        public MsgHandler(Context context) {
            super(Looper.getMainLooper());
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 5) {
                // String.valueOf turns a null obj into the text "null"; every other what code is
                // ignored here.
                Toast.makeText(context, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
