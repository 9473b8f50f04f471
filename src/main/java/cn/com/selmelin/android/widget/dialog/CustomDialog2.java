/*
 * Dialog whose view is built in code when it is first created: a title bar with the title text and
 * a close label that dismisses the dialog, then a content area holding the inflated layout. Title
 * and size are read only in onCreate, so their setters take effect only before the first show.
 * Once the view is set, createListener gets the content container to find and wire its views, and
 * the optional close listener also gets the close label.
 */
package cn.com.selmelin.android.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 带标题栏和"关闭"的对话框，内容为传入的布局
 */
public class CustomDialog2 extends Dialog {
    private final int layout;
    private final DialogCreateListener createListener;
    /**
     * Optional; may stay null.
     */
    private DialogCloseViewCreateListener closeViewCreateListener;
    private String titleText;
    /**
     * Zero by default, which keeps the window size from the theme.
     */
    private float widthPercent, heightPercent;

    public CustomDialog2(Context context, int layout, DialogCreateListener createListener, int theme) {
        super(context, theme);
        this.layout = layout;
        this.createListener = createListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getContext();
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(c);
        // setPadding takes pixels, so 24 is not scaled for screen density.
        bar.setPadding(24, 24, 24, 24);
        TextView title = new TextView(c);
        title.setText(titleText);
        // Width 0 with weight 1 makes the title take all the space left of the close label.
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(c);
        close.setText("关闭");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        bar.addView(close);
        root.addView(bar);
        LinearLayout content = new LinearLayout(c);
        content.setOrientation(LinearLayout.VERTICAL);
        // attachToRoot true adds the inflated layout directly to content.
        LayoutInflater.from(c).inflate(layout, content, true);
        // Height 0 with weight 1 lets content fill the height the bar leaves.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        if (widthPercent > 0) { // 按屏幕比例设置大小
            DisplayMetrics dm = c.getResources().getDisplayMetrics();
            // Only widthPercent gates this, so a heightPercent of 0 gives zero height; 0.9 and 0.8
            // on a 1080 x 1920 screen give 972 x 1536 pixels.
            getWindow().setLayout((int) (dm.widthPixels * widthPercent), (int) (dm.heightPixels * heightPercent));
        }
        // Called after setContentView so the inflated views already exist; createListener must not
        // be null.
        createListener.onCreate(content);
        if (closeViewCreateListener != null) {
            closeViewCreateListener.onCreate(content, close);
        }
    }

    public void setCloseViewCreateListener(DialogCloseViewCreateListener listener) {
        closeViewCreateListener = listener;
    }

    /** 宽、高占屏幕的比例，show 之前调用 */
    public void setSizePercent(float width, float height) {
        widthPercent = width;
        heightPercent = height;
    }

    /** 标题，show 之前调用 */
    public void setTitleText(String text) {
        titleText = text;
    }

    public interface DialogCreateListener {
        void onCreate(LinearLayout contentRootView);
    }

    public interface DialogCloseViewCreateListener {
        void onCreate(LinearLayout contentRootView, View closeView);
    }
}
