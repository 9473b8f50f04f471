/*
 * Callback that InterruptThread.editView runs on the main thread with the thread instance and the
 * data it was given.
 */
package cn.com.selmelin.android.tools.thread;

/**
 * 后台数据取得后在主线程更新界面
 */
public interface OnEditViewListener<T> {
    void editView(InterruptThread thread, T data);
}
