/*
 * A non-editable text field that loads its option list once, through a DataAdapter3 on a
 * background thread, the first time it is clicked. After that it shows a single- or multi-choice
 * dialog on the main thread. The chosen codes are kept in code as a comma-joined string, and the
 * field text shows the matching names. Every selection goes through setCode, which loads the list
 * if needed, redraws the names and notifies the listener. Replacing the adapter drops the cached
 * list, so the next click or setCode fetches again.
 */
package cn.com.selmelin.android.wskh.common.dict;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import cn.com.selmelin.android.widget.dict.DictData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 字典选择框：不能输入，点击弹出适配器给的选项列表。
 * XML 中 android:choiceMode="multipleChoice" 为多选，代码以 "," 连接
 */
public class DictEditText3 extends EditText {
    private final boolean multi;
    private DataAdapter3 adapter;
    private List<DictData> list; // 加载后保留
    private String code = "";
    private OnDataChangeListener listener;

    public DictEditText3(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.choiceMode});
        // Only the multiple-choice mode gives checkboxes; any other or missing choiceMode value
        // gives a single-choice dialog.
        multi = a.getInt(0, 0) == AbsListView.CHOICE_MODE_MULTIPLE;
        a.recycle();
        // The field cannot take focus, so a tap never opens the keyboard and only the click
        // listener changes the value.
        setFocusable(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                load(new Runnable() {
                    @Override
                    public void run() {
                        showDialog();
                    }
                });
            }
        });
    }

    public void setDataAdapter(DataAdapter3 adapter) {
        this.adapter = adapter;
        // Clearing the cached list makes the next load ask the new adapter.
        list = null;
    }

    public void setDataChangeListener(OnDataChangeListener listener) {
        this.listener = listener;
    }

    public String getCode() {
        return code;
    }

    /** 设置代码（多个以 "," 连接），列表加载后显示对应名称 */
    public void setCode(String codes) {
        // The previous code is kept so show can report whether the value really changed; for
        // example, setting "01" while "01" is already set gives changed false.
        final String old = code;
        // Null becomes "", so the split and equals calls in show never see null.
        code = codes == null ? "" : codes;
        load(new Runnable() {
            @Override
            public void run() {
                show(old);
            }
        });
    }

    public void clearSelect() {
        // Clears code and text without loading the list or notifying the listener.
        code = "";
        setText("");
    }

    // 首次在工作线程中取列表，之后在主线程执行 then
    private void load(final Runnable then) {
        // Once a list is cached, then runs at once on the calling thread, with no worker thread.
        if (list != null) {
            then.run();
            return;
        }
        final DataAdapter3 a = adapter;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<DictData> l = new ArrayList<>();
                // A null adapter or a false return leaves list as it was. If list is still null,
                // then is skipped: a click opens no dialog, and setCode changes only code, not the
                // text.
                final boolean ok = a != null && a.setDataList(l, new HashMap<String, Object>());
                // The result goes back to the main thread, because list and the views are only
                // touched there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            list = l;
                        }
                        if (list != null) {
                            then.run();
                        }
                    }
                });
            }
        }).start();
    }

    // 按当前代码显示名称并通知监听器
    private void show(String old) {
        String now = code, oldDetail = getText().toString();
        List<DictData> sel = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Names follow the order of the codes, not the list order. For example, code "03,01" shows
        // "name3,name1". Codes not in the list are dropped, and an empty code splits into a single
        // "", which matches only an option whose code is empty.
        for (String c : now.split(",")) {
            for (DictData d : list) {
                if (d.getCode().equals(c)) {
                    sel.add(d);
                    names.add(d.getName());
                }
            }
        }
        setText(String.join(",", names));
        if (listener != null) {
            // changed compares codes only; oldDetail is the text from before this call.
            listener.onChange(!now.equals(old), oldDetail, getText().toString(), now, sel);
        }
    }

    private void showDialog() {
        String[] names = new String[list.size()];
        final boolean[] checked = new boolean[names.length];
        int current = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).getName();
            // Both sides are wrapped in commas so that only whole codes match. With code "1,12",
            // option "2" stays unchecked because ",1,12," does not contain ",2,".
            checked[i] = ("," + code + ",").contains("," + list.get(i).getCode() + ",");
            // In single mode the last checked option becomes the preselected row; -1 means no row
            // is preselected.
            current = checked[i] ? i : current;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(getContext()).setTitle(getHint());
        if (multi) {
            b.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Ticks are only recorded in the array and take effect when the confirm button
                    // is pressed.
                    checked[which] = isChecked;
                }
            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<String> sel = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            sel.add(list.get(i).getCode());
                        }
                    }
                    // Codes are joined in list order; with no ticks the code becomes empty.
                    setCode(String.join(",", sel));
                }
            });
        } else {
            b.setSingleChoiceItems(names, current, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A single-choice list has no confirm button, so the dialog is dismissed by
                    // hand before the pick is applied.
                    dialog.dismiss();
                    setCode(list.get(which).getCode());
                }
            });
        }
        b.show();
    }

    public interface OnDataChangeListener {
        void onChange(boolean changed, String oldDetail, String newDetail, String newCode, List<DictData> newDatas);
    }
}
