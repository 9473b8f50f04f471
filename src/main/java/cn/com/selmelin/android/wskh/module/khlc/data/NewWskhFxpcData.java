/*
 * Builds the risk questionnaire's views from server records, reads and restores the chosen
 * answers, and sends them to the server for scoring. Each question becomes a TmEntity with its
 * title view and one radio button per answer, tagged with the answer id. The answer string of
 * question and answer ids is the form that is both read and written.
 */
package cn.com.selmelin.android.wskh.module.khlc.data;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.module.khlc.om.TmEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 风险评测问卷。答案串为"题目编号:答案编号"，以";"分隔
 */
public class NewWskhFxpcData {

    /**
     * 每道题一组单选，从firstNumber起编号
     */
    public static List<TmEntity> buildFxpcTm(LinearLayout container, JSONArray tmRecords, int firstNumber,
                                             View scrollView) {
        Context context = container.getContext();
        List<TmEntity> list = new ArrayList<>();
        for (int i = 0; i < tmRecords.length(); i++) {
            JSONObject tm = tmRecords.optJSONObject(i);
            TmEntity entity = new TmEntity();
            entity.tmid = tm.optString("TMID");
            entity.qdescribe = tm.optString("TMMC");
            entity.scrollView = scrollView;
            entity.titleView = new TextView(context);
            // Numbering continues from firstNumber; for example, firstNumber 11 makes the first
            // title read "11、" followed by its text.
            entity.titleView.setText((firstNumber + i) + "、" + entity.qdescribe);
            container.addView(entity.titleView);
            // One RadioGroup per question keeps at most one of its answers checked.
            RadioGroup group = new RadioGroup(context);
            JSONArray daxx = tm.optJSONArray("DAXX");
            entity.answerBcArr = new RadioButton[daxx.length()];
            for (int j = 0; j < daxx.length(); j++) {
                RadioButton answer = new RadioButton(context);
                answer.setText(daxx.optJSONObject(j).optString("DAMC"));
                answer.setTag(daxx.optJSONObject(j).optString("DAID"));
                group.addView(answer);
                entity.answerBcArr[j] = answer;
            }
            container.addView(group);
            list.add(entity);
        }
        return list;
    }

    /**
     * 返回{答案串, 是否全部作答}；showTip时提示第一道未答的题，scroll时滚动到该题
     */
    public static Object[] getScore(List<TmEntity> list, boolean showTip, boolean scroll) {
        StringBuilder tmdac = new StringBuilder();
        boolean all = true;
        for (TmEntity entity : list) {
            String daid = null;
            for (RadioButton answer : entity.answerBcArr) {
                if (answer.isChecked()) {
                    daid = (String) answer.getTag();
                }
            }
            if (daid != null) {
                // For example, question 3 answered B and question 5 answered A gives "3:B;5:A".
                // Unanswered questions are left out.
                tmdac.append(tmdac.length() > 0 ? ";" : "").append(entity.tmid).append(":").append(daid);
            } else if (all) {
                all = false;
                if (showTip) {
                    MsgBuilder.sendMsg(entity.titleView.getContext(), 5, "请回答：" + entity.titleView.getText());
                }
                if (scroll) {
                    int y = 0;
                    // Adds up the tops along the parent chain to get the title's offset inside
                    // scrollView, so the title must be a descendant of scrollView.
                    for (View v = entity.titleView; v != entity.scrollView; v = (View) v.getParent()) {
                        y += v.getTop();
                    }
                    entity.scrollView.scrollTo(0, y);
                }
            }
        }
        return new Object[]{tmdac.toString(), all};
    }

    /**
     * 按答案串选中各题答案
     */
    public static void setTmdac(List<TmEntity> list, String tmdac) {
        for (TmEntity entity : list) {
            for (RadioButton answer : entity.answerBcArr) {
                // Semicolons on both sides make the match exact, so "1:2" in the string does not
                // check question 11 or answer 22.
                if ((";" + tmdac + ";").contains(";" + entity.tmid + ":" + answer.getTag() + ";")) {
                    answer.setChecked(true);
                }
            }
        }
    }

    /**
     * 默认选中每道题的第一个答案
     */
    public static void setDefaultTmdac(List<TmEntity> list) {
        for (TmEntity entity : list) {
            // Every question must have at least one answer here.
            entity.answerBcArr[0].setChecked(true);
        }
    }

    /**
     * 服务器评分：cpdf得分，cpdj等级，cpdjsm等级名称
     */
    public static JSONObject getFxpcDjAndScore(String wjid, String tmdac) {
        return EasyHttpEngine.request("/wskh/fxpc", WskhStepData.params("wjid", wjid, "tmdac", tmdac)).getJson();
    }
}
