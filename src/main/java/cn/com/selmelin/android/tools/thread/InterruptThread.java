/*
 * Runs a public method of the subclass, found by name and argument count, on a new background
 * thread, with an optional progress dialog that interrupts the thread when cancelled. After
 * execute, the dialog is touched only through uiHandler on the main looper: the worker hides or
 * reshows it with codes 2 and 8, changes its text with updateProgress, and it is always dismissed
 * when the method ends. editView sends results back to the main thread through the same handler.
 */
package cn.com.selmelin.android.tools.thread;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.util.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 后台线程：execute按名称在工作线程中调用子类的公开方法，可显示进度框
 */
public class InterruptThread {

    protected Context context;
    protected IHandler uiHandler;
    private boolean showProgress = false;
    private boolean cancelable = true;
    private ProgressDialog progressDialog;
    private Thread thread;

    public InterruptThread(Context context) {
        this.context = context;
        // Codes 2 and 8 are used only when a dialog exists; otherwise they fall through to
        // MsgHandler, which acts only on 5 and shows a toast.
        this.uiHandler = new MsgBuilder.MsgHandler(context) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2 && progressDialog != null) {
                    progressDialog.hide();
                } else if (msg.what == 8 && progressDialog != null) {
                    progressDialog.show();
                } else {
                    super.handleMessage(msg);
                }
            }
        };
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void updateProgress(final String text) {
        // Posted so the dialog is changed only on the main thread; it does nothing when execute
        // ran without a progress dialog.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setMessage(text);
                }
            }
        });
    }

    public void execute(String methodName, final Object... args) {
        Method found = null;
        // Name and parameter count are the only criteria, and each later match replaces the
        // earlier one, so overloads with the same count resolve to whichever getMethods lists
        // last; only public methods, inherited ones included, are searched.
        for (Method m : getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterTypes().length == args.length) {
                found = m;
            }
        }
        final Method method = found;
        method.setAccessible(true);
        if (showProgress) {
            // ProgressDialog.show must run on the main thread, so execute must be called there
            // when showProgress is set; cancelable decides whether the user can cancel the dialog.
            progressDialog = ProgressDialog.show(context, null, "处理中...", true, cancelable);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // interrupt only sets the flag, so the method stops only if it checks the flag
                    // or blocks in an interruptible call; thread refers to the latest execute.
                    thread.interrupt();
                }
            });
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A wrong argument type or count throws IllegalArgumentException, which is not
                    // among the caught types, but finally still runs.
                    method.invoke(InterruptThread.this, args);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // For InvocationTargetException, getCause is the exception thrown by the
                    // invoked method.
                    LogUtils.d("后台任务异常:" + e.getCause());
                    e.printStackTrace();
                } finally {
                    // Dismiss is posted from finally, so the dialog closes whether the method
                    // returned or threw.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * 在主线程中回调界面更新
     */
    protected <T> void editView(final OnEditViewListener<T> listener, final T data) {
        // Lets a method running under execute hand data to the listener on the main thread, where
        // views may be changed.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.editView(InterruptThread.this, data);
            }
        });
    }
}
