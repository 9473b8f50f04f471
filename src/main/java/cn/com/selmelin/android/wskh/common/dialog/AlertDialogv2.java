/*
 * Holds a Builder subclass whose overridden setters return Builder instead of AlertDialog.Builder,
 * so a chain of these calls can end with setDismissListener.
 */
package cn.com.selmelin.android.wskh.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 可链式调用的提示框
 */
public class AlertDialogv2 {

    /**
     * Only the overridden setters keep the Builder type; a call such as setTitle returns
     * AlertDialog.Builder, so it must come after setDismissListener or in its own statement.
     */
    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder setMessage(CharSequence message) {
            super.setMessage(message);
            return this;
        }

        @Override
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            super.setPositiveButton(textId, listener);
            return this;
        }

        @Override
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            super.setNegativeButton(text, listener);
            return this;
        }

        @Override
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            super.setNegativeButton(textId, listener);
            return this;
        }

        /** 对话框关闭时回调 */
        public Builder setDismissListener(DialogInterface.OnDismissListener listener) {
            // Delegates to AlertDialog.Builder.setOnDismissListener, so the listener is attached
            // to the dialog that create or show builds.
            super.setOnDismissListener(listener);
            return this;
        }
    }
}
