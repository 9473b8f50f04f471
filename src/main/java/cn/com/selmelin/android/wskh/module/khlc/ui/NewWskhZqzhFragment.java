/*
 * Runs the account-opening step where the user picks, for each of four accounts (Shanghai A,
 * Shenzhen A, Shanghai fund, Shenzhen fund), whether to open a new one, transfer an existing one,
 * or skip it, and also picks fund companies and OTC institutions and accepts protocols.
 * dataInitialize builds the protocol rows, the OTC rows and the account-code dropdowns from the
 * init data. loadStepData then restores saved choices into those widgets, and validation checks
 * them. dataSave turns them into a form JSON, signs a protocol summary with a certificate if
 * enabled, saves it and caches it in the activity. loadStepData and dataSave read khxyArr,
 * htxyArr, jjxyll and the OTC rows that dataInitialize creates. A Shanghai or Shenzhen A account
 * being checked always disables and clears the fund account of the same exchange.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.util.RandomUtils;
import cn.com.selmelin.android.widget.dict.DictData;
import cn.com.selmelin.android.widget.dict.SimpleDictData;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.AndroidSecurity;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.common.dict.DataAdapter3;
import cn.com.selmelin.android.wskh.common.dict.DictEditText3;
import cn.com.selmelin.android.wskh.module.khlc.WskhBaseFragment;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhCertData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhStepData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhZqzhData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhZssqData;
import cn.com.selmelin.android.wskh.module.khlc.process.WskhZqzhThread;
import cn.com.selmelin.android.wskh.module.khlc.process.WskhZssqThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewWskhZqzhFragment extends WskhBaseFragment {
	/**
	 * One entry per protocol row, holding HTXY (protocol ID), XYBH (today's date digits plus
	 * RandomUtils.getRandom(10000)) and QMLSH, which stays empty until dataSave stamps the signing
	 * record id; dataSave filters it into XYSTR.
	 */
	JSONArray htxyArr;
	@InjectView(R.id.hazr)
	RadioButton rb_hazr;// 沪A转入
	@InjectView(R.id.sazr)
	RadioButton rb_sazr;// 深A转入
	@InjectView(R.id.hjzr)
	RadioButton rb_hjzr;// 沪基转入
	@InjectView(R.id.sjzr)
	RadioButton rb_sjzr;// 深基转入
	@InjectView(R.id.haxk)
	RadioButton rb_haxk;// 沪A新开
	@InjectView(R.id.saxk)
	RadioButton rb_saxk;// 深A新开
	@InjectView(R.id.hjxk)
	RadioButton rb_hjxk;// 沪基新开
	@InjectView(R.id.sjxk)
	RadioButton rb_sjxk;// 深基新开

	@InjectView(R.id.cybzq)
	CheckBox cb_cybzq;// 创业板
	@InjectView(R.id.cybzq_line)
	LinearLayout ll_cybzq;
	@InjectView(R.id.cb_ydxy)
	CheckBox cb_ydxy;

	@InjectView(R.id.et_cwjj)
	DictEditText3 det_cwjj;
	@InjectView(R.id.ha)
	CheckBox cb_ha;
	@InjectView(R.id.sa)
	CheckBox cb_sa;
	@InjectView(R.id.hj)
	CheckBox cb_hj;// 沪基
	@InjectView(R.id.sj)
	CheckBox cb_sj;
	@InjectView(R.id.rg_ha)
	RadioGroup rg_ha;
	@InjectView(R.id.rg_sa)
	RadioGroup rg_sa;
	@InjectView(R.id.rg_hj)
	RadioGroup rg_hj;
	@InjectView(R.id.rg_sj)
	RadioGroup rg_sj;
	@InjectView(R.id.ll_srgdh)
	LinearLayout ll_srgdh;
	@InjectView(R.id.ll_sagdh)
	LinearLayout ll_sagdh;
	@InjectView(R.id.ll_hjgdh)
	LinearLayout ll_hjgdh;
	@InjectView(R.id.ll_sjgdh)
	LinearLayout ll_sjgdh;
	@InjectView(R.id.hagdh)
	DictEditText3 et_hagdh;// 沪
	@InjectView(R.id.sagdh)
	DictEditText3 et_sagdh;// 深
	@InjectView(R.id.sjgdh)
	DictEditText3 et_sjgdh;// 深基
	@InjectView(R.id.hjgdh)
	DictEditText3 et_hjgdh;// 沪基
	@InjectView(R.id.ll_xy)
	LinearLayout ll_xy;
	@InjectView(R.id.ll_oct)
	LinearLayout ll_oct;
	@InjectView(R.id.otc_tip)
	TextView tv_otc_tip;

	/**
	 * Index i matches khxyArr entry i. A slot stays null if building that row threw JSONException.
	 * The whole array is handed to every showHtxy request.
	 */
	private LinearLayout[] htxys;// 存放所有协议的LinearLayout
	private AndroidSecurity androidSecurity;

	/**
	 * ZHBK is written whenever an account box is unchecked, and loadStepData falls back to it for
	 * any unrecognised code. Stock accounts store ZHXK for a new account while fund accounts store
	 * JJZHXK; both store ZHYK for a transfer.
	 */
	private static final String ZHBK = "0";
	private static final String ZHXK = "1";// 自己开户
	private static final String ZHYK = "9";// 其它开户
	private static final String JJZHXK = "2";// 基金账户新开
	private JSONArray khxyArr = null; // 用来存放协议
	private JSONArray jjgsArr = null; // 基金公司
	private JSONArray otcArr = null; // OTC机构
	/**
	 * Built once in dataInitialize from JjgsArr (code = ID, text = JJGSJC); det_cwjj's adapter
	 * copies it into its list on each request.
	 */
	private List<DictData> jjgsList = new ArrayList<>();
	private String gdkhSh;// 沪股东开户方式
	private String gdkhSz;// 深股东开户方式
	private String jjkhSh;// 沪基金开户方式
	private String jjkhSz;// 深基金开户方式
	private String gddjSh = "";// 沪股东代码
	private String gddjSz = "";// 深股东代码
	private String jjdjSh = "";// 沪基金代码
	private String jjdjSz = "";// 深基金代码
	/**
	 * Row of the protocol whose XYLX is 7. Its tag holds that protocol's integer ID. It is shown
	 * only while det_cwjj has a code, and dataSave drops this protocol from XYSTR when no fund
	 * company is chosen.
	 */
	private LinearLayout jjxyll = null;
	/**
	 * Set from HIDE_OTC in initOtcView; when true, no OTC rows exist and LCKHSTR is saved empty.
	 */
	private boolean hideOtc = false;// true不显示otc选择，false显示otc选择

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wskh_wxktzh, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.initFirstStep();
		androidSecurity = AndroidSecurity.getInstance(mActivity);
		// 初始化开通账户信息
		rb_hazr.setOnClickListener(this.checkedChangeListener);
		rb_sazr.setOnClickListener(this.checkedChangeListener);

		rb_haxk.setOnClickListener(this.checkedChangeListener);
		rb_saxk.setOnClickListener(this.checkedChangeListener);

		cb_ha.setOnClickListener(this.checkedChangeListener);
		cb_sa.setOnClickListener(this.checkedChangeListener);

		rb_hjzr.setOnClickListener(this.checkedChangeListener);
		rb_sjzr.setOnClickListener(this.checkedChangeListener);

		rb_hjxk.setOnClickListener(this.checkedChangeListener);
		rb_sjxk.setOnClickListener(this.checkedChangeListener);

		cb_hj.setOnClickListener(this.checkedChangeListener);
		cb_sj.setOnClickListener(this.checkedChangeListener);

		// setChecked alone does not fire the click listener, so callOnClick is needed to run it:
		// Shanghai and Shenzhen A start in new-account mode and both fund boxes start unchecked
		// and disabled.
		cb_ha.setChecked(true);
		cb_ha.callOnClick();
		cb_sa.setChecked(true);
		cb_sa.callOnClick();

		// The dropdown lists exactly the fund companies loaded in dataInitialize; returning false
		// reports a failed load.
		det_cwjj.setDataAdapter(new DataAdapter3(mActivity) {
			@Override
			public boolean setDataList(List<DictData> list, Map<String, Object> dataExtParams) {
				try {
					list.addAll(jjgsList);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;

			}
		});

		// Any non-empty selection shows the fund-company protocol row, and clearing the selection
		// hides it.
		det_cwjj.setDataChangeListener(new DictEditText3.OnDataChangeListener() {

			@Override
			public void onChange(boolean changed, String oldDetail, String newDetail, String newCode,
					List<DictData> newDatas) {
				if (TextUtils.isEmpty(newCode)) {
					showCwjjxy(false);
				} else {
					showCwjjxy(true);
				}
			}

		});

	}

	/**
	 * 选择存管基金时显示协议
	 */
	private void showCwjjxy(boolean show) {
		// Does nothing while jjxyll is null, i.e. before the protocol rows exist or when no
		// protocol has XYLX 7.
		if (this.jjxyll != null) {
			if (show) {
				this.jjxyll.setVisibility(View.VISIBLE);
			} else {
				this.jjxyll.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Everything here depends on KhxyArr. Without it htxyArr stays null, no protocol or OTC rows
	 * are built and the four account-code dropdowns get no adapter.
	 */
	@Override
	public void dataInitialize(JSONObject initData) {
		khxyArr = initData.optJSONArray("KhxyArr");
		if (khxyArr != null) {
			htxyArr = new JSONArray();

			jjgsArr = initData.optJSONArray("JjgsArr");
			if (jjgsArr != null) {
				int len = jjgsArr.length();
				for (int i = 0; i < len; i++) {
					JSONObject jjgs = jjgsArr.optJSONObject(i);
					DictData dictData = new SimpleDictData(jjgs.optString("ID"), jjgs.optString("JJGSJC"), "");
					jjgsList.add(dictData);
				}
			}

			// With CWJJ_SELECT_ALL every fund company is preselected. Example: IDs 3 and 5 build
			// "3,5," and the trailing comma is cut to give "3,5".
			if (Config.systemParam != null && Config.systemParam.optBoolean("CWJJ_SELECT_ALL", false)) {
				String code = "";
				for (DictData dd : jjgsList) {
					code = code + dd.getCode() + ",";
				}
				if (code.endsWith(",")) {
					code = code.substring(0, code.length() - 1);
				}
				det_cwjj.setCode(code);
			}
			// Fund-company protocols are appended to khxyArr so they get rows like the others. A
			// bad element aborts the rest of dataInitialize with an error message.
			JSONArray cwjjxyArr = initData.optJSONArray("cwjjxyArr");// 存管基金公司的协议，并入开户协议
			if (cwjjxyArr != null) {
				try {
					for (int i = 0; i < cwjjxyArr.length(); i++) {
						khxyArr.put(cwjjxyArr.get(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					MsgBuilder.sendMsg(mActivity, 5, "解析基金协议错误");
					return;
				}
			}
			// Sized after the merge so the appended protocols also get slots.
			this.htxys = new LinearLayout[khxyArr.length()];// 合同协议
			for (int i = 0; i < khxyArr.length(); i++) {
				JSONObject jo = new JSONObject();
				try {
					final JSONObject khxyJo = khxyArr.getJSONObject(i);
					jo.put("HTXY", khxyJo.optString("ID"));
					jo.put("XYBH", new SimpleDateFormat("yyyyMMdd").format(new Date()) + RandomUtils.getRandom(10000));
					jo.put("QMLSH", "");

					LinearLayout htxy = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.new_xy_item,
							null);
					final TextView tvHtxy = htxy.findViewById(R.id.tv_xy);
					final CheckBox ckHtxy = htxy.findViewById(R.id.cb);
					// Concatenating the Spanned from Html.fromHtml with a String keeps only its
					// text, so the markup in XYBT is stripped but not rendered.
					tvHtxy.setText("《" + Html.fromHtml(khxyJo.optString("XYBT") + "》"));
					// Appending at the end keeps the rows in khxyArr order.
					ll_xy.addView(htxy, ll_xy.getChildCount());

					// If several protocols have XYLX 7, the last one wins. A non-integer ID makes
					// getInt throw, so the row is already shown but never enters htxyArr or htxys.
					if (khxyJo.optInt("XYLX", 0) == 7) {
						this.jjxyll = htxy;// 当前协议为公募基金合同协议
						jjxyll.setTag(khxyJo.getInt("ID"));
						showCwjjxy(false);
					}
					// Tapping a title runs a non-cancelable WskhZqzhThread "showHtxy" request with
					// a progress indicator, passing this protocol's ID and title, all rows, and
					// this row's checkbox and text.
					tvHtxy.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							WskhZqzhThread zqzhThread = new WskhZqzhThread(mActivity);
							zqzhThread.setShowProgress(true);
							zqzhThread.setCancelable(false);
							zqzhThread.execute("showHtxy", khxyJo.optString("ID"), htxys, khxyJo.optString("XYBT"),
									ckHtxy, tvHtxy);
						}
					});
					// Only rows whose whole try block succeeded are recorded, so htxyArr can be
					// shorter than khxyArr if an entry fails.
					htxyArr.put(jo);
					htxys[i] = htxy;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			initOtcView();

			// 选择股东代码的下拉框处理
			final JSONObject zdzhJson = new JSONObject();
			try {
				zdzhJson.put("shAg", initData.optJSONArray("shAg"));
				zdzhJson.put("shjj", initData.optJSONArray("shjj"));
				zdzhJson.put("szAg", initData.optJSONArray("szAg"));
				zdzhJson.put("szjj", initData.optJSONArray("szjj"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// 沪A
			et_hagdh.setDataAdapter(new DataAdapter3(mActivity) {
				@Override
				public boolean setDataList(List<DictData> dataList, Map<String, Object> params) {
					try {
						WskhZqzhData.getGdzhList(dataList, zdzhJson.optJSONArray("shAg"), "1");
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}
			});

			// 深A
			et_sagdh.setDataAdapter(new DataAdapter3(mActivity) {
				@Override
				public boolean setDataList(List<DictData> dataList, Map<String, Object> params) {
					try {
						WskhZqzhData.getGdzhList(dataList, zdzhJson.optJSONArray("szAg"), "1");
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}
			});

			// 深基
			et_sjgdh.setDataAdapter(new DataAdapter3(mActivity) {
				@Override
				public boolean setDataList(List<DictData> dataList, Map<String, Object> params) {
					try {
						WskhZqzhData.getGdzhList(dataList, zdzhJson.optJSONArray("szjj"), "2");
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}
			});

			// 沪基
			et_hjgdh.setDataAdapter(new DataAdapter3(mActivity) {
				@Override
				public boolean setDataList(List<DictData> dataList, Map<String, Object> params) {
					try {
						WskhZqzhData.getGdzhList(dataList, zdzhJson.optJSONArray("shjj"), "2");
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}
			});
		}
	}

	@Override
	public void loadStepData(JSONObject stepData) {
		String shkhlx = stepData.optString("GDKH_SH", ""); // 沪股东开户方式
		String szkhlx = stepData.optString("GDKH_SZ", ""); // 深股东开户方式
		String shgdh = stepData.optString("GDDJ_SH", ""); // 沪股东代码
		String szgdh = stepData.optString("GDDJ_SZ", ""); // 深股东代码
		String sjkhlx = stepData.optString("GDKH_SJ", ""); // 深基金开户方式
		String hjkhlx = stepData.optString("GDKH_HJ", ""); // 沪基金开户方式
		String sjgdh = stepData.optString("GDDJ_SJ", ""); // 深基金代码
		String hjgdh = stepData.optString("GDDJ_HJ", ""); // 沪基金代码
		JSONArray lcArr = stepData.optJSONArray("LCKHSTR");

		// dataSave stores fund codes separated by ';', so they are turned back into ',' for
		// det_cwjj.
		det_cwjj.setCode(stepData.optString("SQJJZH", "").replaceAll(";", ","));
		// OTC rows are found by the ids 30000+i that initOtcView gave them, and each checkbox tag
		// is that row's OTC JSON. A box is checked when its tadm equals any saved FXJG. Boxes are
		// only checked here, never cleared.
		if (lcArr != null && !this.hideOtc && otcArr != null) {
			for (int i = 0; i < otcArr.length(); i++) {// 初始化已选的OTC
				View ll_ot = mActivity.findViewById(30000 + i);
				CheckBox checkBox = ll_ot.findViewById(R.id.cb_otc);
				JSONObject obj = (JSONObject) checkBox.getTag();
				String tadm = obj.optString("tadm", "");
				for (int j = 0; j < lcArr.length(); j++) {
					try {
						JSONObject lcObj = lcArr.getJSONObject(j);
						if (tadm.equals(lcObj.optString("FXJG"))) {
							checkBox.setChecked(true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}

		// The stock accounts must be restored before the fund accounts, because each fund call
		// passes !isChecked() of the matching A box as allowkt. Example: GDKH_SH="1" with
		// GDKH_HJ="2" checks cb_ha, so setHj gets allowkt=false and the Shanghai fund box ends
		// unchecked and disabled.
		if (shkhlx.equals(ZHXK)) {
			setHa(true, true, null);
		} else if (shkhlx.equals(ZHYK)) {
			setHa(true, false, shgdh);
		} else {// ZHBK
			setHa(false, false, null);
		}

		if (szkhlx.equals(ZHXK)) {
			setSa(true, true, null);
		} else if (szkhlx.equals(ZHYK)) {
			setSa(true, false, szgdh);
		} else {// ZHBK
			setSa(false, false, null);
		}

		// A new fund account is recognised by JJZHXK ("2"), not ZHXK.
		if (hjkhlx.equals(JJZHXK)) {
			setHj(true, true, null, !cb_ha.isChecked());
		} else if (hjkhlx.equals(ZHYK)) {
			setHj(true, false, hjgdh, !cb_ha.isChecked());
		} else {// ZHBK
			setHj(false, false, null, !cb_ha.isChecked());
		}

		if (sjkhlx.equals(JJZHXK)) {
			setSj(true, true, null, !cb_sa.isChecked());
		} else if (sjkhlx.equals(ZHYK)) {
			setSj(true, false, sjgdh, !cb_sa.isChecked());
		} else {// ZHBK
			setSj(false, false, null, !cb_sa.isChecked());
		}

		// HIDE_CYB defaults to true, so CYBKT is restored only when the parameter is explicitly
		// false.
		if (Config.systemParam != null && (!Config.systemParam.optBoolean("HIDE_CYB", true))) {// 是否隐藏创业板
			if (stepData.optInt("CYBKT", 0) == 1) {
				this.cb_cybzq.setChecked(true);
			}
		}

		// The agreement box is ticked on every restore, whatever was saved.
		this.cb_ydxy.setChecked(true);
	}

	@Override
	public boolean validation() {
		boolean otcChecked = false;
		// Each OTC checkbox is reached through the id offset set in initOtcView.
		if (!hideOtc && otcArr != null) {
			for (int i = 0; i < otcArr.length(); i++) {
				View ll_ot = mActivity.findViewById(30000 + i);
				CheckBox box = ll_ot.findViewById(R.id.cb_otc);
				if (box.isChecked()) {
					otcChecked = true;
				}
			}
		}
		// Passes if any account box, any OTC institution or any fund company is selected.
		if (!cb_sa.isChecked() && !cb_ha.isChecked() && !cb_hj.isChecked() && !cb_sj.isChecked() && !otcChecked
				&& TextUtils.isEmpty(this.det_cwjj.getCode())) {
			MsgBuilder.sendMsg(mActivity, 5, "请至少选择一种账户类型进行开通");
			return false;
		}
		// 股东账户检查
		if (cb_ha.isChecked() && !rb_haxk.isChecked() && !rb_hazr.isChecked()) {
			MsgBuilder.sendMsg(mActivity, 5, "上海A股账户请选择新开或者其它券商转入");
			return false;
		}
		if (cb_sa.isChecked() && !rb_saxk.isChecked() && !rb_sazr.isChecked()) {
			MsgBuilder.sendMsg(mActivity, 5, "深圳A股账户请选择新开或者其它券商转入");
			return false;
		}
		if (cb_ha.isChecked() && rb_hazr.isChecked()) {
			// 选中沪A并且沪A选中转入
			if (!TextUtils.isEmpty(et_hagdh.getText())) {
				// matches() requires the whole text to fit: "A123456789" passes, while "A12345678"
				// (eight digits) or "a123456789" fails.
				if (!dataValidation("^(A)\\d{9}", et_hagdh.getText().toString())) {
					MsgBuilder.sendMsg(mActivity, 5, "上海A股账户必须以A开头，后面9位数字结束");
					return false;
				}
			} else {
				MsgBuilder.sendMsg(mActivity, 5, "请输入已开上海A股股东账户");
				return false;
			}
		}
		if (cb_sa.isChecked() && rb_sazr.isChecked()) {
			// 选中深A并且深A选中转入
			if (!TextUtils.isEmpty(et_sagdh.getText())) {
				// Same rule with a leading 0, e.g. "0123456789" passes.
				if (!dataValidation("^(0)\\d{9}", et_sagdh.getText().toString())) {
					MsgBuilder.sendMsg(mActivity, 5, "深圳A股账户必须以0开头，后面9位数字结束");
					return false;
				}
			} else {
				MsgBuilder.sendMsg(mActivity, 5, "请输入已开深圳A股股东账户");
				return false;
			}
		}
		// 基金账户检查
		if (cb_hj.isChecked() && rb_hjzr.isChecked()) {
			// 选中沪基并且沪基选中转入
			if (TextUtils.isEmpty(et_hjgdh.getText())) {
				MsgBuilder.sendMsg(mActivity, 5, "请输入已开上海基金股东账户");
				return false;
			}
		}
		if (cb_sj.isChecked() && rb_sjzr.isChecked()) {
			// 选中深基并且深基选中转入
			if (TextUtils.isEmpty(et_sjgdh.getText())) {
				MsgBuilder.sendMsg(mActivity, 5, "请输入已开深圳基金股东账户");
				return false;
			}
		}

		// 签署协议检查
		if (!cb_ydxy.isChecked()) {
			MsgBuilder.sendMsg(mActivity, 5, "请认真阅读并同意以上合同协议");
			return false;
		}

		return true;
	}

	@Override
	public boolean dataSave(IHandler uiHandler, InterruptThread thread) {
		JSONObject formJson = new JSONObject();

		String SQJJZH = "";// 公司基金账户
		String SQJJZHMC = "";
		// Both the codes and the shown names are switched from ',' to ';' for storage;
		// loadStepData reverses this for the codes.
		if (!TextUtils.isEmpty(this.det_cwjj.getCode())) {
			SQJJZH = this.det_cwjj.getCode().replaceAll(",", ";");
			SQJJZHMC = this.det_cwjj.getText().toString().replaceAll(",", ";");
		}

		JSONArray htxyTempArray = new JSONArray();
		// All protocols are submitted when a fund company is chosen. Otherwise the one whose HTXY
		// equals jjxyll's tag is left out: with tag 12, an entry with HTXY "12" gives optInt 12
		// and is dropped.
		for (int i = 0; htxyArr != null && i < htxyArr.length(); i++) {
			JSONObject khxyJo = null;
			try {
				khxyJo = htxyArr.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!TextUtils.isEmpty(this.det_cwjj.getCode())) {
				htxyTempArray.put(khxyJo);
			} else {
				if (jjxyll == null) {
					htxyTempArray.put(khxyJo);
				} else {
					if ((int) jjxyll.getTag() != khxyJo.optInt("HTXY")) {
						htxyTempArray.put(khxyJo);
					}
				}
			}
		}

		// IBY1 encodes the A accounts: both gives "3", Shanghai only "1", Shenzhen only "2",
		// neither "0".
		String iby1 = "0";
		if (cb_ha.isChecked() && cb_sa.isChecked()) {
			iby1 = "3";
		} else if (cb_ha.isChecked()) {
			iby1 = "1";
		} else if (cb_sa.isChecked()) {
			iby1 = "2";
		}

		// CBY2 lists fund markets: "13" for Shanghai, "23" for Shenzhen, "13;23" for both, "" for
		// neither.
		String cby2 = "";
		if (cb_hj.isChecked() && cb_sj.isChecked()) {
			cby2 = "13;23";
		} else if (cb_sj.isChecked() && !cb_hj.isChecked()) {
			cby2 = "23";
		} else if (!cb_sj.isChecked() && cb_hj.isChecked()) {
			cby2 = "13";
		}

		// A checked account whose new-account radio is not selected is saved as a transfer;
		// validation has already required one of the two radios.
		if (cb_ha.isChecked()) {
			if (rb_haxk.isChecked()) {// 新开户用1表示
				gdkhSh = ZHXK;
			} else {// 转入用9表示
				gdkhSh = ZHYK;
			}
		} else {
			gdkhSh = ZHBK;
		}

		if (cb_sa.isChecked()) {
			if (rb_saxk.isChecked()) {
				gdkhSz = ZHXK;
			} else {
				gdkhSz = ZHYK;
			}
		} else {
			gdkhSz = ZHBK;
		}

		if (cb_sj.isChecked()) {
			if (rb_sjxk.isChecked()) {
				jjkhSz = JJZHXK;
			} else {
				jjkhSz = ZHYK;
			}
		} else {
			jjkhSz = ZHBK;
		}

		if (cb_hj.isChecked()) {
			if (rb_hjxk.isChecked()) {
				jjkhSh = JJZHXK;
			} else {
				jjkhSh = ZHYK;
			}
		} else {
			jjkhSh = ZHBK;
		}

		try {
			formJson.put("GDKH_SH", gdkhSh);
			formJson.put("GDDJ_SH", et_hagdh.getText());
			formJson.put("GDKH_HJ", jjkhSh);
			formJson.put("GDDJ_HJ", et_hjgdh.getText());
			formJson.put("GDKH_SZ", gdkhSz);
			formJson.put("GDDJ_SZ", et_sagdh.getText());
			formJson.put("GDKH_SJ", jjkhSz);
			formJson.put("GDDJ_SJ", et_sjgdh.getText());

			formJson.put("IBY1", iby1);
			formJson.put("CBY2", cby2);

			formJson.put("XYSTR", htxyTempArray);

			formJson.put("SQJJZH", SQJJZH);
			formJson.put("SQJJZHMC", SQJJZHMC);
			// LCKHSTR is always written, empty when OTC is hidden. Each checked OTC row adds its
			// tadm as FXJG with an empty TMDAC.
			JSONArray lckhstrArray = new JSONArray();
			if (!hideOtc) {
				for (int i = 0; otcArr != null && i < otcArr.length(); i++) {
					View view = mActivity.findViewById(30000 + i);
					CheckBox checkBox = view.findViewById(R.id.cb_otc);
					if (checkBox.isChecked()) {
						JSONObject temp = new JSONObject();
						JSONObject obj = (JSONObject) checkBox.getTag();
						temp.put("FXJG", obj.optString("tadm", ""));
						temp.put("TMDAC", "");
						lckhstrArray.put(temp);
					}
				}
				formJson.put("LCKHSTR", lckhstrArray);
			} else {
				formJson.put("LCKHSTR", lckhstrArray);
			}

			// The signing text lists every protocol in khxyArr, not only the submitted ones, as
			// title(ID=..,版本号=..); per entry. It is built only when at least one protocol is
			// submitted.
			String tip = "";
			if (htxyTempArray.length() > 0) {
				for (int i = 0; i < khxyArr.length(); i++) {
					JSONObject khxyJo;
					try {
						khxyJo = khxyArr.getJSONObject(i);
						tip = tip + khxyJo.optString("XYBT") + "(ID=" + khxyJo.optString("ID") + ",版本号="
								+ khxyJo.optString("XYBB") + ");";
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
				}

				JSONObject result;
				
				if(Config.isCert) {
					
					// With certificates enabled, the certificate is checked or updated first from
					// the applicant's phone number, name, SN and DN; failure stops the save.
					certResult = new WskhZssqThread(mActivity).checkCertAndUpdate(mActivity.khlcData.sjh, mActivity.khlcData.khxm, mActivity.khlcData.SN, mActivity.khlcData.DN, null, true, mActivity);				
					if(!certResult) {
						MsgBuilder.sendMsg(mActivity, 5, "证书安装失败");
						return false;
					}
					String sign;
					try {
						LogUtils.d("签名原文:"+tip);

						// The signature and detachedSign both receive the truncated text, so they
						// cover the same first 80 characters.
						if(tip.length() > 80) {// 签名原文最多80个字符
							tip = tip.substring(0, 80);
						}
						sign = WskhCertData.signMessage(androidSecurity, mActivity.khlcData.SN, tip);
					} catch (WskhCertData.CertFailException e) {
						e.printStackTrace();
						return false;
					}
					if(TextUtils.isEmpty(sign)) {
						MsgBuilder.sendMsg(uiHandler, 5, "协议签署异常,请尝试退出重试");
						return false;
					}
					
					result = WskhZssqData.detachedSign(mActivity.khlcData.SN, mActivity.khlcData.DN, tip, sign);
					
				} else {
					// Without certificates a successful result with an empty recordid is faked, so
					// QMLSH ends up "".
					result = new JSONObject();
					result.put("success", true);
					result.put("recordid", "");
				}
				
				if (!result.optBoolean("success")) {
					MsgBuilder.sendMsg(uiHandler, 5, result.optString("note"));
					return false;
				}
				String qmlsh = result.optString("recordid");
				LogUtils.d("证书签名流水" + qmlsh);

				// The same JSONObject instances sit in htxyArr, so the record id is also stamped
				// there.
				for (int i = 0; i < htxyTempArray.length(); i++) {
					JSONObject jo = htxyTempArray.getJSONObject(i);
					jo.put("QMLSH", qmlsh);
				}
			}

			// Written as "1" or "" only when HIDE_CYB is explicitly false, matching loadStepData.
			if (Config.systemParam != null && (!Config.systemParam.optBoolean("HIDE_CYB", true))) {// 是否隐藏创业板
				formJson.put("CYBKT", this.cb_cybzq.isChecked() ? "1" : "");
			}
			// Only a successful server save updates the activity's cached step data, keyed by
			// stepName, which is the form loadStepData can later receive.
			JSONObject jo = WskhStepData.saveStepData(stepName, formJson, mActivity.khlcData.sjh);
			if (jo.optBoolean("success")) {
				JSONObject bzhcJson = new JSONObject();
				bzhcJson.put(stepName, formJson);
				mActivity.setStepData(bzhcJson);
			} else {
				MsgBuilder.sendMsg(uiHandler, 5, jo.optString("note"));
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSON failure in building or saving reports the txt_bcyc text with the exception
			// message and fails the step.
			MsgBuilder.sendMsg(uiHandler, 5, this.getString(R.string.txt_bcyc) + "[" + e.getMessage()
					+ "]");
			return false;
		}
		return true;
	}

	/**
	 * ktzh opens the account, xk picks new over transfer, and gdzh is written into the code field
	 * only in transfer mode. Callers pass "" for new (ignored) and null to keep the current text.
	 * New mode and closing both hide the code input and clear its selection.
	 */
	private void setHa(boolean ktzh, boolean xk, String gdzh) {
		if (ktzh) {
			this.cb_ha.setChecked(true);
			this.rg_ha.setVisibility(View.VISIBLE);
			if (xk) {
				this.ll_srgdh.setVisibility(View.GONE);
				this.rb_haxk.setChecked(true);
				this.rb_hazr.setChecked(false);
				this.et_hagdh.clearSelect();
			} else {
				this.ll_srgdh.setVisibility(View.VISIBLE);
				this.rb_haxk.setChecked(false);
				this.rb_hazr.setChecked(true);
				if (gdzh != null)
					this.et_hagdh.setText(gdzh);
			}
		} else {
			this.cb_ha.setChecked(false);
			this.rg_ha.setVisibility(View.GONE);
			this.ll_srgdh.setVisibility(View.GONE);
			this.et_hagdh.clearSelect();
		}
	}

	/**
	 * Mirrors setHa, and when HIDE_CYB is explicitly false it also drives the CYB row: new mode
	 * hides and unchecks it, transfer mode shows it, and closing leaves it as it was.
	 */
	private void setSa(boolean ktzh, boolean xk, String gdzh) {
		if (ktzh) {
			this.cb_sa.setChecked(true);
			this.rg_sa.setVisibility(View.VISIBLE);
			if (xk) {
				this.ll_sagdh.setVisibility(View.GONE);
				this.rb_saxk.setChecked(true);
				this.rb_sazr.setChecked(false);
				this.et_sagdh.clearSelect();
				if (Config.systemParam != null && (!Config.systemParam.optBoolean("HIDE_CYB", true))) {// 是否隐藏创业板
					this.ll_cybzq.setVisibility(View.GONE);
					this.cb_cybzq.setChecked(false);
				}
			} else {
				this.ll_sagdh.setVisibility(View.VISIBLE);
				this.rb_saxk.setChecked(false);
				this.rb_sazr.setChecked(true);
				if (gdzh != null)
					this.et_sagdh.setText(gdzh);
				if (Config.systemParam != null && (!Config.systemParam.optBoolean("HIDE_CYB", true))) {// 是否隐藏创业板
					this.ll_cybzq.setVisibility(View.VISIBLE);
				}
			}
		} else {
			this.cb_sa.setChecked(false);
			this.rg_sa.setVisibility(View.GONE);
			this.ll_sagdh.setVisibility(View.GONE);
			this.et_sagdh.clearSelect();
		}
	}

	/**
	 * allowkt sets whether the box can be clicked, and ktzh is honoured only when allowkt is true;
	 * otherwise the account is closed. Opening it also hides and unchecks the CYB row when
	 * HIDE_CYB is false.
	 */
	private void setHj(boolean ktzh, boolean xk, String gdzh, boolean allowkt) {

		if (allowkt) {
			this.cb_hj.setEnabled(true);
		} else {
			this.cb_hj.setEnabled(false);
		}

		if (ktzh && allowkt) {
			this.cb_hj.setChecked(true);
			this.rg_hj.setVisibility(View.VISIBLE);
			if (xk) {
				this.ll_hjgdh.setVisibility(View.GONE);
				this.rb_hjxk.setChecked(true);
				this.rb_hjzr.setChecked(false);
				this.et_hjgdh.clearSelect();
			} else {
				this.ll_hjgdh.setVisibility(View.VISIBLE);
				this.rb_hjxk.setChecked(false);
				this.rb_hjzr.setChecked(true);
				if (gdzh != null)
					this.et_hjgdh.setText(gdzh);
			}

			if (Config.systemParam != null && (!Config.systemParam.optBoolean("HIDE_CYB", true))) {// 是否隐藏创业板
				this.ll_cybzq.setVisibility(View.GONE);
				this.cb_cybzq.setChecked(false);
			}
		} else {
			this.cb_hj.setChecked(false);
			this.rg_hj.setVisibility(View.GONE);
			this.ll_hjgdh.setVisibility(View.GONE);
			this.et_hjgdh.clearSelect();
		}
	}

	/**
	 * Same as setHj for the Shenzhen fund account, without touching the CYB row.
	 */
	private void setSj(boolean ktzh, boolean xk, String gdzh, boolean allowkt) {
		if (allowkt) {
			this.cb_sj.setEnabled(true);
		} else {
			this.cb_sj.setEnabled(false);
		}

		if (ktzh && allowkt) {
			this.cb_sj.setChecked(true);
			this.rg_sj.setVisibility(View.VISIBLE);
			if (xk) {
				this.ll_sjgdh.setVisibility(View.GONE);
				this.rb_sjxk.setChecked(true);
				this.rb_sjzr.setChecked(false);
				this.et_sjgdh.clearSelect();
			} else {
				this.ll_sjgdh.setVisibility(View.VISIBLE);
				this.rb_sjxk.setChecked(false);
				this.rb_sjzr.setChecked(true);
				if (gdzh != null)
					this.et_sjgdh.setText(gdzh);
			}
		} else {
			this.cb_sj.setChecked(false);
			this.rg_sj.setVisibility(View.GONE);
			this.ll_sjgdh.setVisibility(View.GONE);
			this.et_sjgdh.clearSelect();
		}
	}

	/**
	 * Compiles the pattern on each call and needs the whole text to match, not just a prefix.
	 */
	private boolean dataValidation(String expr, String text) {
		Pattern p = Pattern.compile(expr);
		Matcher m = p.matcher(text);
		return m.matches();
	}

	/**
	 * Each OTC row gets id 30000+i, which loadStepData, validation and dataSave rely on to find it
	 * through mActivity. Its checkbox tag holds the OTC JSON, and its label is jgmc with jgjc as
	 * fallback. When hidden, otcArr stays null and the tip and container are hidden.
	 */
	private void initOtcView() {
		hideOtc = initData.optBoolean("HIDE_OTC");
		if (!this.hideOtc) {
			otcArr = initData.optJSONArray("cpfxjgArr");
			if (otcArr != null && otcArr.length() > 0) {
				this.ll_oct.removeAllViews();
				for (int i = 0; i < otcArr.length(); i++) {
					JSONObject otc = otcArr.optJSONObject(i);
					View view = mActivity.getLayoutInflater().inflate(R.layout.wskh_otc_item, null);
					view.setId(30000 + i);
					CheckBox otcCheck = view.findViewById(R.id.cb_otc);
					otcCheck.setTag(otc);
					otcCheck.setText(otc.optString("jgmc", otc.optString("jgjc")));
					this.ll_oct.addView(view);
				}
			}
		} else {
			this.tv_otc_tip.setVisibility(View.GONE);
			this.ll_oct.setVisibility(View.GONE);
		}
	}

	/**
	 * Result of the last certificate check in dataSave.
	 */
	boolean certResult = false;
	// 选中沪A/深A时，对应的沪基/深基不可开通
	private View.OnClickListener checkedChangeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			boolean isChecked = ((CompoundButton) v).isChecked();
			// Radio clicks act only when the result is checked. Ticking an A box resets it to new
			// mode and closes and disables its fund box. Unticking it closes the A account and
			// re-enables the fund box: since cb_hj was just unchecked, setHj(cb_hj.isChecked(),
			// ...) leaves the fund box unchecked but clickable. Fund clicks pass !isChecked() of
			// the matching A box as allowkt.
			switch (viewId) {
			case R.id.haxk:
				if (isChecked) {
					setHa(true, true, "");
				}
				break;
			case R.id.hazr:
				if (isChecked) {
					setHa(true, false, null);
				}
				break;
			case R.id.ha:
				if (isChecked) {
					setHa(true, true, "");
					setHj(false, false, null, false);
				} else {
					setHa(false, false, null);
					setHj(cb_hj.isChecked(), rb_hjxk.isChecked(), null, true);
				}
				break;
			case R.id.saxk:
				if (isChecked) {
					setSa(true, true, "");
				}
				break;
			case R.id.sazr:
				if (isChecked) {
					setSa(true, false, null);
				}
				break;
			case R.id.sa:
				if (isChecked) {
					setSa(true, true, "");
					setSj(false, false, null, false);
				} else {
					setSa(false, false, null);
					setSj(cb_sj.isChecked(), rb_sjxk.isChecked(), null, true);
				}
				break;
			case R.id.sjxk:
				if (isChecked) {
					setSj(true, true, "", !cb_sa.isChecked());
				}
				break;
			case R.id.sjzr:
				if (isChecked) {
					setSj(true, false, null, !cb_sa.isChecked());
				}
				break;
			case R.id.sj:
				if (isChecked) {
					setSj(true, true, "", !cb_sa.isChecked());
				} else {
					setSj(false, false, null, !cb_sa.isChecked());
				}
				break;
			case R.id.hjxk:
				if (isChecked) {
					setHj(true, true, "", !cb_ha.isChecked());
				}
				break;
			case R.id.hjzr:
				if (isChecked) {
					setHj(true, false, null, !cb_ha.isChecked());
				}
				break;
			case R.id.hj:
				if (isChecked) {
					setHj(true, true, "", !cb_ha.isChecked());
				} else {
					setHj(false, false, "", !cb_ha.isChecked());
				}
				break;
			default:
				break;
			}
		}
	};
}
