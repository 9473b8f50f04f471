/*
 * One question's state: its id and text, its title and answer views, and the scroll view used to
 * bring it into sight.
 */
package cn.com.selmelin.android.wskh.module.khlc.om;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * 风险评测题目
 */
public class TmEntity {
    public String tmid;
    /** 题目内容 */
    public String qdescribe;
    /** 各答案的选项，标签为答案编号 */
    public RadioButton[] answerBcArr;
    public TextView titleView;
    public View scrollView;
}
