/*
 * Tests the risk questionnaire step. It checks how answers are scored and how the result level
 * decides the tip, the agreement and whether the next button is enabled. It also checks the
 * default answers drawn from the jbxx data. Finally it checks that the agreement must be read and
 * ticked before the step saves, and that a saved step is restored with its answers and tick.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.*;

import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.khlc.WskhTestBase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NewWskhFxpcFragmentTest extends WskhTestBase {

    /**
     * Waits for both the result text and the shown result panel, because the text can change
     * before the panel appears.
     */
    private void result(String text) throws InterruptedException {
        waitFor(() -> text.equals(text(R.id.tv_pcjg)) && view(R.id.ll_pcjg).isShown());
        assertEquals("评测结果", text(R.id.top_name));
    }

    /** Index of the checked answer of question q, -1 when none. */
    private int checked(int q) {
        // The same layout rule as WskhTestBase.answer: question q's group is child 2 * q + 1.
        RadioGroup g = (RadioGroup) ((LinearLayout) view(R.id.fxpc_wj)).getChildAt(2 * q + 1);
        return g.indexOfChild(g.findViewById(g.getCheckedRadioButtonId()));
    }

    @Test
    public void scoresAnsweredQuestionsAndBranchesOnTheLevel() throws Exception {
        start("13800000000");
        passJbxx();
        LinearLayout wj = view(R.id.fxpc_wj);
        // Ten children make five questions, each a title followed by a group. The fifth title is
        // therefore child 8.
        assertEquals(10, wj.getChildCount());
        assertEquals("5、您的投资目标是？", ((TextView) wj.getChildAt(8)).getText().toString());
        // Captures the header map of the last request. If the incomplete questionnaire sent a
        // request, the server would record a new one.
        Object sent = server.lastHeaders;
        answer(0, 3, 0, 0);
        waitForToast("请回答：5、您的投资目标是？");
        // Gives any stray request time to arrive before checking that none was sent.
        Thread.sleep(300);
        assertSame(sent, server.lastHeaders);
        assertFalse(view(R.id.ll_pcjg).isShown());

        // Answers (0, 3, 0, 0, 0) score 5, the lowest level. It shows the red low tip, offers no
        // agreement and keeps the next button disabled.
        answer(0, 3, 0, 0, 0);
        result("5分-保守型");
        TextView tip = view(R.id.tv_fxpc_tip);
        assertEquals(activity.getString(R.string.fxcp_low_tip), tip.getText().toString());
        assertEquals(Color.RED, tip.getCurrentTextColor());
        assertFalse(view(R.id.wjxy_area).isShown() || view(R.id.cb_pcxy).isShown());
        assertFalse(view(R.id.btn_next).isEnabled());

        // cxpc restarts the test: it shows the questionnaire again and puts back its title.
        view(R.id.cxpc).performClick();
        assertTrue(wj.isShown());
        assertEquals("风险评测", text(R.id.top_name));
        answer(0, 3, 0, 1, 2);
        // Answers (0, 3, 0, 1, 2) score 8, and 稳健型 offers a different agreement, 风险不匹配警示书, and no
        // tip.
        result("8分-稳健型");
        assertEquals("风险不匹配警示书", text(R.id.cgxy));
        assertTrue(view(R.id.wjxy_area).isShown() && view(R.id.btn_next).isEnabled());
        assertFalse(tip.isShown());
        view(R.id.cgxy).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        view(R.id.cb_wjgzs).performClick();

        view(R.id.cxpc).performClick();
        // Answers (2, 0, 3, 3, 3) score 20. The agreement changes to 适当性匹配意见书, so reading the
        // earlier one does not count. The tick is refused with a toast and the box stays clear.
        answer(2, 0, 3, 3, 3);
        result("20分-激进型");
        view(R.id.cb_wjgzs).performClick();
        waitForToast("请阅读适当性匹配意见书");
        assertFalse(((CheckBox) view(R.id.cb_wjgzs)).isChecked());
        assertEquals("适当性匹配意见书", text(R.id.cgxy));
        assertTrue(view(R.id.wjxy_area).isShown() && tip.isShown());
        assertEquals(activity.getString(R.string.fxcp_tip), tip.getText().toString());
    }

    @Test
    public void defaultsAnswerEveryQuestionFromBirthYearAndEducation() throws Exception {
        // FXPC_DEFAULT in systemParam makes the step pre-answer every question, here from the
        // birth year and the 学历 saved in jbxx.
        server.data.getAsJsonObject("initData").getAsJsonObject("systemParam").addProperty("FXPC_DEFAULT", true);
        start("13800000000");
        passJbxx();
        for (int q = 0; q < 5; q++) assertNotEquals(-1, checked(q));
        assertEquals(2, checked(0));
        assertEquals(0, checked(1));

        activity.prevStep(null);
        waitFor(() -> "职员".equals(text(R.id.et_zw)));
        // Changing 学历 from code "7" to "4" and saving jbxx again moves question 2's default from
        // index 0 to index 1.
        setCode(R.id.et_xl, "4");
        next();
        waitForAlert("本人确认").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "fxpc".equals(stepName()));
        assertEquals(1, checked(1));
    }

    @Test
    public void agreementMustBeReadAndTickedThenTheStepIsSavedAndRestored() throws Exception {
        start("13800000000");
        passJbxx();
        answer(2, 0, 2, 2, 2);
        result("17分-成长型");
        CheckBox box = view(R.id.cb_wjgzs);
        // Ticking before reading is refused. Pressing next without the tick stops on the xy_error
        // toast followed by the agreement's name.
        box.performClick();
        waitForToast("请阅读适当性匹配意见书");
        assertFalse(box.isChecked());
        next();
        waitForToast(activity.getString(R.string.xy_error) + "适当性匹配意见书");
        assertEquals("fxpc", stepName());

        view(R.id.cgxy).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The agreement is HTML loaded into the dialog's WebView, and its data must be exactly the
        // server's text.
        assertEquals("<p>您的风险承受能力与所选业务的风险等级相匹配。</p>", shadowOf((WebView) dialog.findViewById(R.id.html_view)).getLastLoadDataWithBaseURL().data);
        dialog.dismiss();
        box.performClick();
        assertTrue(box.isChecked());

        JsonObject customers = server.data.getAsJsonObject("customers");
        // Without the customer, the server refuses the save. The step must stay on fxpc and
        // nothing may be kept under fxpc.
        JsonElement customer = customers.remove("13800000000");
        next();
        waitForToast("无此手机号的开户数据");
        assertEquals("fxpc", stepName());
        assertNull(server.steps.get("13800000000").get("fxpc"));
        customers.add("13800000000", customer);
        next();
        waitFor(() -> "zqzh".equals(stepName()));
        JsonObject saved = server.steps.get("13800000000").getAsJsonObject("fxpc");
        // TMDAC writes each answer as its question number and a letter, with index 0 as A and
        // index 2 as C. WJID, SCORE and the level come from the server's scoring, with FXCSNL "14"
        // for 成长型.
        String[] kv = {"TMDAC", "1:C;2:A;3:C;4:C;5:C", "WJID", "1", "SCORE", "17", "FXCSNL", "14", "FXCSNLMC", "成长型"};
        for (int i = 0; i < 10; i += 2) assertEquals(kv[i + 1], saved.get(kv[i]).getAsString());
        JsonObject xy = saved.getAsJsonArray("FXXY").get(0).getAsJsonObject();
        assertEquals("202", xy.get("HTXY").getAsString());
        // XYBH is today's date as yyyyMMdd followed by four digits.
        assertTrue(xy.get("XYBH").getAsString().matches(new SimpleDateFormat("yyyyMMdd").format(new Date()) + "\\d{4}"));

        activity.prevStep(null);
        // After going back, the saved answers (2, 0, 2, 2, 2) and the tick come back. Re-scoring
        // to the same level keeps the tick, because the agreement has not changed.
        for (int q = 0; q < 5; q++) assertEquals(q == 1 ? 0 : 2, checked(q));
        box = view(R.id.cb_wjgzs);
        assertTrue(box.isChecked());
        view(R.id.fxpc_btn).performClick();
        result("17分-成长型");
        assertTrue(box.isChecked());
        next();
        waitFor(() -> "zqzh".equals(stepName()));
    }
}
