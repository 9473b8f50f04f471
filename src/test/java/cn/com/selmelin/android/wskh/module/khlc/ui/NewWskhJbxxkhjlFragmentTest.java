/*
 * Tests the 基本信息 step. It checks OCR filling and re-reading, the pickers and the staff-number box,
 * the QR-code channel's fixed values, the validation message for each bad field, and the save. The
 * save must pass the tax declaration check and the server's branch check before jbxx is kept, and
 * going back must restore it. The tests change server.data before or during a run to steer what
 * the server answers.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.com.selmelin.android.widget.dialog.CustomDialog2;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.dict.DictEditText3;
import cn.com.selmelin.android.wskh.module.khlc.WskhTestBase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class NewWskhJbxxkhjlFragmentTest extends WskhTestBase {

    private JsonObject customer(String sjh) {
        return server.data.getAsJsonObject("customers").getAsJsonObject(sjh);
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** Opens a picker and returns its dialog once the list is there. */
    private AlertDialog open(int id) throws InterruptedException {
        // Remembers the current dialog, so that the wait ends only when the picker's own dialog
        // has replaced it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        view(id).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The save's worker reads the dialog's answer every 500 ms: let it read 返回 before the next try resets it. */
    private void waitForSaveToEnd() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The 600 ms sleep is longer than the worker's 500 ms poll, so the worker sees the 返回
        // answer. The wait after it lets every dialog close.
        Thread.sleep(600);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void ocrFillsTheFormAndAFaultyReadingIsReadAgain() throws Exception {
        JsonObject ocr = customer("13800000000").getAsJsonObject("ocr");
        // A postcode of "000000" is left out of the form, and an ID number with a bad check digit
        // makes the step ask for the card to be read again.
        ocr.addProperty("yzbm", "000000");
        ocr.addProperty("zjbh", "110101199003071234");
        ocr.addProperty("zjfzjg", "北京市东城区");
        start("13800000000");
        AlertDialog tip = waitForAlert("正面反面");
        // The OCR name also fills 实际受益人 and 实际控制人, and the ID address also fills 通信地址.
        assertEquals("张三", text(R.id.et_sjsyr));
        assertEquals("张三", text(R.id.et_sjkzr));
        assertEquals("110101199003071234", text(R.id.et_zjbh));
        assertEquals(ocr.get("zjdz").getAsString(), text(R.id.et_txdz));
        assertEquals("20351231", text(R.id.et_zjyxq));
        assertEquals("", text(R.id.et_yzbm));

        // The second reading uses corrected OCR data. Since the front side now reads cleanly, the
        // next prompt asks for the back side alone.
        ocr.addProperty("khxm", "李四");
        ocr.addProperty("zjbh", "110101199003071233");
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "李四".equals(text(R.id.et_khxm)));
        assertTrue(waitForAlert("反面").isShowing());
        assertFalse(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("正面"));
    }

    @Test
    public void pickersFillTheFieldsAndTheStaffNumberFollowsItsBox() throws Exception {
        start("13800000000");
        fillJbxx();
        assertEquals("北京金融街营业部", text(R.id.et_yyb));
        // The branch tag is the Integer 1001 here. In the QR-code channel it is the String "1002",
        // so checks must match the tag's type.
        assertEquals(1001, view(R.id.et_yyb).getTag());
        AlertDialog xl = open(R.id.et_xl);
        // The 学历 list has 8 entries, and item 5 is 本科.
        assertEquals(8, xl.getListView().getAdapter().getCount());
        shadowOf(xl).clickOnItem(5);
        waitFor(() -> "本科".equals(text(R.id.et_xl)));
        assertEquals(3, open(R.id.et_sssm).getListView().getAdapter().getCount());
        AlertDialog blcxjl = open(R.id.et_blcxjl);
        // 不良诚信记录 is multi-choice. Adding item 2 to the preset code "1" gives the code "1,3" and
        // the names joined by commas.
        shadowOf(blcxjl).clickOnItem(2);
        blcxjl.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1,3".equals(((DictEditText3) view(R.id.et_blcxjl)).getCode()));
        waitFor(() -> text(R.id.et_blcxjl).equals("无不良诚信记录,证券期货市场违法失信记录"));

        view(R.id.btn_cq).performClick();
        assertEquals("长期", text(R.id.et_zjyxq));
        view(R.id.yxryxy).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog2);
        // The staff number can be typed only while cb_yxryxy is ticked, and clearing the box also
        // clears the number.
        View staff = view(R.id.et_yxrybh);
        assertFalse(staff.isEnabled());
        view(R.id.cb_yxryxy).performClick();
        assertTrue(staff.isEnabled());
        type(R.id.et_yxrybh, "12345678");
        view(R.id.cb_yxryxy).performClick();
        assertFalse(staff.isEnabled());
        assertEquals("", text(R.id.et_yxrybh));
    }

    @Test
    public void theQrCodeChannelFixesStaffNumberAndBranch() throws Exception {
        // This phone number comes through the QR-code channel, which fixes both the staff number
        // and the branch. Toggling the box then leaves the number alone.
        start("13900000000");
        waitFor(() -> "张三".equals(text(R.id.et_khxm)));
        assertEquals("12345678", text(R.id.et_yxrybh));
        assertFalse(view(R.id.et_yxrybh).isEnabled());
        assertEquals("北京中关村营业部", text(R.id.et_yyb));
        assertEquals("1002", view(R.id.et_yyb).getTag());
        view(R.id.cb_yxryxy).performClick();
        assertEquals("12345678", text(R.id.et_yxrybh));
    }

    @Test
    public void eachInvalidFieldStopsWithItsMessage() throws Exception {
        start("13800000000");
        fillJbxx();
        // Each row holds a view id, a bad value, a good value and the expected toast. Validation
        // stops at the first failure, so every row depends on the rows before it having been put
        // right.
        String[][] cases = {
                {"" + R.id.et_zjyxq, "203001", "20351231", "证件有效期格式错误"},
                {"" + R.id.et_zw, "", "职员", "职务不能为空"},
                {"" + R.id.et_khxm, "A张三", "张三", "姓名中不能包含非汉字字符"},
                {"" + R.id.et_sjsyr, "张三B", "张三", "实际受益人中不能包含非汉字字符"},
                {"" + R.id.et_yjllrsj, "13800000000", "13700000000", "应急联络人手机号不能与开户手机号相同"},
                {"" + R.id.et_zjbh, "110101199002301236", "110101199003071233", "证件号码格式不正确"},
                {"" + R.id.et_txdz, "北京东城", "北京市东城区南池子大街", "通信地址不能少于8个汉字"},
                {"" + R.id.et_yxrybh, "1234", "", "请阅读并签署营销人员服务协议"}};
        // Sets the bad value, expects its toast, then restores the good value so that the next row
        // is reached.
        for (String[] c : cases) {
            type(Integer.parseInt(c[0]), c[1]);
            next();
            waitForToast(c[3]);
            type(Integer.parseInt(c[0]), c[2]);
        }
        // With the box ticked, seven digits are refused, while the QR-code test shows that eight
        // are accepted.
        view(R.id.cb_yxryxy).performClick();
        type(R.id.et_yxrybh, "1234567");
        next();
        waitForToast("营销人员填写不正确");
    }

    @Test
    public void saveChecksIdentityThenKeepsTheFormAndRestoresIt() throws Exception {
        start("13800000000");
        fillJbxx();
        setCode(R.id.et_blcxjl, "1,2");
        waitFor(() -> text(R.id.et_blcxjl).contains(","));
        setCode(R.id.et_sssm, "2");
        next();
        // The 税收声明 code "2" fails the declaration, and the dialog offers only the negative button.
        AlertDialog tax = waitForAlert("税收声明不满足");
        assertEquals(View.GONE, tax.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        tax.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForSaveToEnd();

        setCode(R.id.et_sssm, "1");
        JsonArray branches = server.data.getAsJsonObject("initData").getAsJsonArray("yybArr");
        // Without the chosen branch, the server refuses the save after the confirmation, and
        // nothing is kept under this sjh.
        JsonElement first = branches.remove(0);
        next();
        waitForAlert("本人确认").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("营业部不存在");
        assertNull(server.steps.get("13800000000"));

        branches.add(first);
        next();
        waitForAlert("本人确认").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "fxpc".equals(stepName()));
        JsonObject saved = server.steps.get("13800000000").getAsJsonObject("jbxx");
        assertEquals("1", saved.get("XB").getAsString());
        // CSRQ matches the birth date digits of the ID number, and the activity's khlcData gets
        // the same value.
        assertEquals("19900307", saved.get("CSRQ").getAsString());
        assertEquals("1001", saved.get("YYB").getAsString());
        // Multi-choice codes and names are saved joined by semicolons, while the field shows them
        // joined by commas, as the restore after prevStep confirms.
        assertEquals("1;2", saved.get("BLCXJL").getAsString());
        assertEquals("无不良诚信记录;中国人民银行征信不良记录", saved.get("BLCXJLNAME").getAsString());
        assertFalse(saved.get("YXRY_CHECK").getAsBoolean());
        assertEquals("19900307", activity.khlcData.csrq);

        activity.prevStep(null);
        waitFor(() -> "无不良诚信记录,中国人民银行征信不良记录".equals(text(R.id.et_blcxjl)));
        assertEquals("职员", text(R.id.et_zw));
    }
}
