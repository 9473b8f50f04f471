/*
 * Exposes the two android.os.Handler methods the thread tools use, so a Handler subclass such as
 * MsgHandler implements it through inherited methods.
 */
package cn.com.selmelin.android.tools.thread;

import android.os.Message;

/**
 * 主线程消息接口
 */
public interface IHandler {
    boolean sendMessage(Message msg);

    boolean post(Runnable r);
}
