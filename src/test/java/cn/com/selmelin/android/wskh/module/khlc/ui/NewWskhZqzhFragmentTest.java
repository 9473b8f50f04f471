package cn.com.selmelin.android.wskh.module.khlc.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import static cn.com.selmelin.android.wskh.R.id.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.*;
import cn.com.selmelin.android.widget.dialog.CustomDialog2;
import cn.com.selmelin.android.wskh.common.*;
import cn.com.selmelin.android.wskh.common.dict.DictEditText3;
import cn.com.selmelin.android.wskh.module.khlc.WskhTestBase;
import com.google.gson.*;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.*;

public class NewWskhZqzhFragmentTest extends WskhTestBase {
	/**
	 * Flags must be set before start, because /wskh/init deep-copies initData when the request
	 * arrives. noOtc sets HIDE_OTC, and allFunds sets CWJJ_SELECT_ALL, which pre-selects every
	 * fund.
	 */
	private void toZqzh(boolean noOtc, boolean allFunds) throws Exception {
		JsonObject init = server.data.getAsJsonObject("initData"), sys = init.getAsJsonObject("systemParam");
		init.addProperty("HIDE_OTC", noOtc);
		sys.addProperty("CWJJ_SELECT_ALL", allFunds);
		sys.addProperty("HIDE_CYB", false);
		start("13800000000");
		waitFor(() -> "jbxx".equals(stepName()));
		passJbxx();
		passFxpc();
	}
	/**
	 * Stays null until the app posts a zqzh step for this phone, so tests use assertNull to prove
	 * a save was refused.
	 */
	private JsonObject zqzh() { return server.steps.get("13800000000").getAsJsonObject("zqzh"); }
	private boolean on(View v) { return ((CompoundButton) v).isChecked(); }
	private boolean on(int id) { return on(view(id)); }
	private boolean shown(int id) { return view(id).isShown(); }
	private void click(int... ids) { for (int id : ids) view(id).performClick(); }
	private void type(int id, String s) { ((TextView) view(id)).setText(s); }
	private LinearLayout ll(int id) { return view(id); }
	/**
	 * Looks up a view inside row i of a list layout, where every row reuses the same child id.
	 */
	private <T extends View> T row(int list, int i, int id) { return ll(list).getChildAt(i).findViewById(id); }
	private DictEditText3 cwjj() { return view(et_cwjj); }

	/**
	 * Keeps the previous latest dialog so that waitFor ends only on a newly shown one, not on a
	 * dialog from an earlier pick. Items are compared in Arrays.toString form, for example
	 * "[A123456789]".
	 */
	private AlertDialog pick(int id, String items, int i) throws Exception {
		AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
		click(id);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != old);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(items, Arrays.toString(shadowOf(d).getItems()));
		shadowOf(d).clickOnItem(i);
		return d;
	}

	/**
	 * The toast is reset before each try so that an earlier toast cannot satisfy the assert.
	 * Idling the main looper lets the posted toast appear before it is read.
	 */
	private void refused(String note, int field, String... values) {
		for (String v : values) {
			type(field, v);
			ShadowToast.reset();
			next();
			shadowOf(getMainLooper()).idle();
			assertEquals(note, ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Each XYSTR entry contributes HTXY followed by QMLSH and a space, for example "101" plus a
	 * record id.
	 */
	private String xystr() {
		String s = "";
		for (JsonElement e : zqzh().getAsJsonArray("XYSTR")) s += e.getAsJsonObject().get("HTXY").getAsString() + e.getAsJsonObject().get("QMLSH").getAsString() + " ";
		return s;
	}

	@Test
	public void choicesExcludeAndShowFields() throws Exception {
		toZqzh(false, true);
		// ha and sa start ticked with their xk options. The fund choices hj and sj start disabled
		// and unticked.
		assertTrue(on(ha) && on(haxk) && on(sa) && on(saxk));
		assertFalse(view(hj).isEnabled() || view(sj).isEnabled() || on(hj) || on(sj));
		click(ha, hj, sa);
		assertTrue(on(hjxk) && shown(rg_hj) && view(sj).isEnabled());
		click(ha, sa);
		assertFalse(on(hj) || view(hj).isEnabled() || view(sj).isEnabled() || shown(ll_srgdh));
		// Choosing the transfer option offers the existing holder accounts as a one-item list and
		// shows the account row.
		click(hazr);
		pick(hagdh, "[A123456789]", 0);
		assertTrue(shown(ll_srgdh) && text(hagdh).equals("A123456789") && !shown(cybzq_line));
		click(sazr);
		pick(sagdh, "[0123456789]", 0);
		assertTrue(shown(cybzq_line));
		click(saxk);
		assertFalse(shown(ll_sagdh) || shown(cybzq_line));

		assertEquals(2, ll(ll_oct).getChildCount());
		assertEquals("本公司柜台市场", text(cb_otc));
		// The fund names load asynchronously; codes "01,02" display as the comma-joined names.
		waitFor(() -> text(et_cwjj).equals("远景基金,稳盈基金"));
		// The fourth agreement row follows the fund selection and hides when no fund code is set.
		View contract = ll(ll_xy).getChildAt(3);
		assertTrue(cwjj().getCode().equals("01,02") && contract.isShown());
		cwjj().setCode("");
		assertFalse(contract.isShown());
		// Item 1 followed by OK leaves only code "02".
		pick(et_cwjj, "[远景基金, 稳盈基金]", 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(cwjj().getCode().equals("02") && contract.isShown());
	}

	@Test
	public void agreementShowsTextAndTicksRow() throws Exception {
		toZqzh(true, false);
		assertFalse(shown(otc_tip) || shown(ll_oct));
		// With OTC hidden there are still four agreement rows.
		assertEquals(4, ll(ll_xy).getChildCount());
		assertEquals("《证券交易委托代理协议》", text(tv_xy));
		assertFalse(on(cb));
		// Clicking the agreement title opens a CustomDialog2 whose WebView loads the server's text
		// for id 101, and it ticks the row's checkbox.
		click(tv_xy);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog2);
		assertEquals(server.data.getAsJsonObject("xyTexts").get("101").getAsString(), shadowOf(
				(android.webkit.WebView) ShadowDialog.getLatestDialog().findViewById(html_view)).getLastLoadDataWithBaseURL().data);
		assertTrue(on(cb));
	}

	@Test
	public void validationRefuses() throws Exception {
		toZqzh(false, false);
		click(ha, sa);
		// Unticking both ha and sa leaves no account type, so the first refusal comes before any
		// holder check.
		refused("请至少选择一种账户类型进行开通", hagdh, "");
		click(ha, hazr);
		refused("请输入已开上海A股股东账户", hagdh, "");
		// "B123456789" fails the A prefix and "A12345678" has only eight digits.
		refused("上海A股账户必须以A开头，后面9位数字结束", hagdh, "B123456789", "A12345678");
		type(hagdh, "A123456789");
		click(sa, sazr);
		refused("请输入已开深圳A股股东账户", sagdh, "");
		refused("深圳A股账户必须以0开头，后面9位数字结束", sagdh, "A123456789", "012345678");
		click(sa, sj, sjzr);
		refused("请输入已开深圳基金股东账户", sjgdh, "");
		type(sjgdh, "0123456789");
		click(ha, hj, hjzr);
		refused("请输入已开上海基金股东账户", hjgdh, "");
		refused("请认真阅读并同意以上合同协议", hjgdh, "A123456789");
		assertNull(zqzh());
	}

	@Test
	public void savesWithoutAgreements() throws Exception {
		// Without KhxyArr there are no agreements, so saving posts an empty XYSTR.
		server.data.getAsJsonObject("initData").remove("KhxyArr");
		toZqzh(true, false);
		click(ha, cb_ydxy);
		next();
		waitFor(activity::isFinishing);
		assertEquals(0, zqzh().getAsJsonArray("XYSTR").size());
	}

	@Test
	public void saveSignsRefusesRestores() throws Exception {
		toZqzh(false, false);
		click(hazr, sa, sj, cb_ydxy, cb_otc);
		type(hagdh, "A123456789");
		setCode(et_cwjj, "01,02");
		AndroidSecurity sec = AndroidSecurity.getInstance(activity);
		sec.savePrivateKey("00", sec.createKeyPair().getPrivate()); // unknown SN
		activity.khlcData.SN = "00";
		next();
		waitForToast("证书不存在");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(zqzh());
		activity.khlcData.SN = "";
		next();
		waitFor(activity::isFinishing);
		String f = "";
		// The JsonElement toString output keeps string values quoted and the LCKHSTR array raw.
		for (String k : "GDKH_SH GDDJ_SH GDKH_SZ GDDJ_SZ GDKH_HJ GDKH_SJ IBY1 CBY2 SQJJZH SQJJZHMC LCKHSTR".split(" ")) f += zqzh().get(k);
		assertEquals("\"9\"\"A123456789\"\"0\"\"\"\"0\"\"2\"\"1\"\"23\"\"01;02\"\"远景基金;稳盈基金\"[{\"FXJG\":\"Z1\",\"TMDAC\":\"\"}]", f);
		assertNotNull(sec.getPrivateKey(activity.khlcData.SN));
		assertEquals("CN=张三,OU=13800000000", activity.khlcData.DN);
		// Characters 3 to 39 are the 36-character recordid after "101". Replacing it shows that
		// all four agreements share one signing record.
		String id = xystr().substring(3, 39);
		assertTrue(id.matches("[0-9a-f-]{36}") && xystr().replace(id, "#").equals("101# 102# 103# 104# "));

		// Going back and forward again must restore the saved choices, with OTC row 1 still
		// unticked.
		activity.prevStep(null);
		click(cb_pcxy, btn_next);
		waitFor(() -> "zqzh".equals(stepName()) && text(et_cwjj).equals("远景基金,稳盈基金"));
		assertTrue(on(hazr) && on(sjxk) && on(cb_ydxy) && !on(sa) && text(hagdh).equals("A123456789"));
		assertTrue(on(cb_otc) && !on(row(ll_oct, 1, cb_otc)));
		cwjj().setCode("");
		// With the certificate off and no fund selected, only agreements 101 to 103 are saved,
		// each with an empty QMLSH. The finally block restores the static flag for the other
		// tests.
		Config.isCert = false;
		try {
			next();
			waitFor(() -> "101 102 103 ".equals(xystr()));
		} finally {
			Config.isCert = true;
		}
	}
}
