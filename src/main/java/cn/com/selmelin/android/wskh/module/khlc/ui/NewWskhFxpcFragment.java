/*
 * Runs a risk-questionnaire step. dataInitialize builds the question views from server records and
 * picks two agreement records by ID. The submit button collects the answers and asks WskFxpcThread
 * for a score and grade, and the grade decides which agreement is shown and whether the next
 * button is enabled. validation checks the visible checkboxes, and dataSave posts answers, grade
 * and chosen agreement through WskhStepData, then caches them on the activity. readFlag ties the
 * agreement dialog to its checkbox, and loadStepData needs tmList built by dataInitialize first.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.tools.thread.OnEditViewListener;
import cn.com.selmelin.android.util.RandomUtils;
import cn.com.selmelin.android.widget.dialog.CustomDialog2;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.module.khlc.WskhBaseFragment;
import cn.com.selmelin.android.wskh.module.khlc.data.NewWskhFxpcData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhStepData;
import cn.com.selmelin.android.wskh.module.khlc.om.TmEntity;
import cn.com.selmelin.android.wskh.module.khlc.process.WskFxpcThread;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewWskhFxpcFragment extends WskhBaseFragment {
	

	@InjectView(R.id.fxpc_btn)
	Button fxpc_btn;
	@InjectView(R.id.fxpc_wj)
	LinearLayout vFxpcWj;
	@InjectView(R.id.ll_pcjg)
	LinearLayout ll_pcjg;
	@InjectView(R.id.tv_fxpc_tip)
	TextView tv_fxpc_tip;
	@InjectView(R.id.tv_pcjg)
	TextView tv_pcjg;
	@InjectView(R.id.cxpc)
	TextView tv_cxpc;

	@InjectView(R.id.cgxy)
	private TextView tv_wjxy;
	@InjectView(R.id.wjxy_area)
	private View li_wjxyarea;
	
	
	@InjectView(R.id.cb_pcxy)
	private CheckBox cb_pcxy;
	@InjectView(R.id.cb_wjgzs)
	private CheckBox cb_wjgzs;
	
	@InjectView(R.id.layout)
	LinearLayout layout;
	
	/**
	 * score, cpdj and cpdjsm are filled by the scoring thread or by loadStepData. Until then they
	 * stay 0 and null, and dataSave sends them as they are.
	 */
	public int score = 0;
	public String cpdj;
	public String cpdjsm;
	/**
	 * Answer string produced by getScore, sent to the scoring thread and saved as TMDAC. It starts
	 * empty, which lets the FXPC_DEFAULT defaults apply.
	 */
	String tmdac = "";
	String wjid = "";

	/**
	 * Agreement currently offered, first an empty object and then one of the two objects below.
	 * The result handler compares references with ==, so it must hold the same instance, not a
	 * copy.
	 */
	JSONObject xyObj = new JSONObject();
	JSONObject xysdObj = new JSONObject();
	JSONObject xybsdObj = new JSONObject();
	JSONArray bzRecords;
	List<TmEntity> tmList;
	/**
	 * True once the agreement dialog has built its close view or a saved step was loaded. It is
	 * reset whenever the offered agreement switches.
	 */
	boolean readFlag = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null root, so layout params on the XML root element are not applied by
		// the inflater.
		return inflater.inflate(R.layout.wskh_fxpc, null, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		fxpc_btn.setOnClickListener(pcjgClickListener);
		tv_cxpc.setOnClickListener(cxpcClickListener);
		// The checkbox has already toggled when onClick runs, so setChecked(false) reverts a tick
		// made before the agreement was opened.
		cb_wjgzs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!readFlag) {
					MsgBuilder.sendMsg(mActivity, 5, "请阅读" + tv_wjxy.getText());
					cb_wjgzs.setChecked(false);
				}
			}
		});
		tv_wjxy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomDialog2 customDialog = new CustomDialog2(mActivity, R.layout.html_layout, new CustomDialog2.DialogCreateListener() {
					@Override
					public void onCreate(LinearLayout contentRootView) {
						WebView webView = contentRootView.findViewById(R.id.html_view);
						// The agreement body is HTML in XYNR, loaded with no base URL. The title
						// comes from XYBT below.
						webView.loadDataWithBaseURL(null, xyObj.optString("XYNR"), "text/html", "UTF-8", null);
						webView.getSettings().setBuiltInZoomControls(true); 
						webView.getSettings().setSupportZoom(true);
					}
				}, R.style.zt_dialog);
				customDialog.setCloseViewCreateListener(new CustomDialog2.DialogCloseViewCreateListener() {
					@Override
					public void onCreate(LinearLayout contentRootView, View closeView) {
						// Marks the agreement as read when the dialog creates its close view,
						// which re-enables ticking cb_wjgzs.
						readFlag = true;
					}
				});
				customDialog.setSizePercent(0.9f, 0.6f);
				customDialog.setTitleText(xyObj.optString("XYBT"));
				customDialog.setCanceledOnTouchOutside(false);
				customDialog.show();
			}
		});
	}
	
	@Override
	public boolean validation() {
		boolean result = false;
		// isShown is false when the view or an ancestor is hidden, so a checkbox hidden by the
		// grade result is not required. The risk checkbox is checked before the agreement one.
		if (cb_pcxy.isShown() && !cb_pcxy.isChecked()) {
			MsgBuilder.sendMsg(mActivity, 5, getString(R.string.xy_error) + "风险提示");
		} else if (cb_wjgzs.isShown() && !cb_wjgzs.isChecked()) {
			MsgBuilder.sendMsg(mActivity, 5, getString(R.string.xy_error) + tv_wjxy.getText());
		} else {
			result = true;
		}
		return result;
	}
	
	@Override
	public boolean dataSave(IHandler uiHandler, final InterruptThread thread) {
		boolean dataSaveResult = false;
		JSONObject formJson = new JSONObject();
		try {
			formJson.put("TMDAC", tmdac);
			formJson.put("WJID", wjid);
			formJson.put("FXCSNLMC", cpdjsm);
			formJson.put("FXCSNL", cpdj);
			formJson.put("SCORE", score);
			// The agreement is attached only while its area is visible. getString("ID") throws if
			// xyObj is still the empty object, and the catch below turns that into a message.
			if (cb_wjgzs.isShown()) {
				JSONObject cgxy = new JSONObject();
				cgxy.put("HTXY", xyObj.getString("ID"));
				// The agreement number is the current date as eight digits followed by the value
				// from RandomUtils.getRandom(10000).
				cgxy.put("XYBH", new SimpleDateFormat("yyyyMMdd").format(new Date()) + RandomUtils.getRandom(10000));
				cgxy.put("QMLSH", "");
				JSONArray list = new JSONArray();
				list.put(cgxy);
				formJson.put("FXXY", list);
			} else {
				formJson.put("FXXY", new JSONArray());
			}
			
			JSONObject jo = WskhStepData.saveStepData(stepName, formJson, mActivity.khlcData.sjh);
			if (jo.optBoolean("success")) {
				JSONObject bzhcJson = new JSONObject();
				bzhcJson.put(stepName, formJson);
				// Only after the server reports success is the form cached on the activity under
				// stepName. On failure the server's note is shown and false is returned.
				mActivity.setStepData(bzhcJson);
				dataSaveResult = true;
			} else {
				MsgBuilder.sendMsg(uiHandler, 5, jo.optString("note"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MsgBuilder.sendMsg(uiHandler, 5, getString(R.string.txt_bcyc) + "[" + e.getMessage() + "]");
		}
		return dataSaveResult;
	}
	
	@Override
	public void dataInitialize(JSONObject initData) {
		JSONObject fxpcJson = initData.optJSONObject("fxpcJson");
		
		// With no fxpcJson nothing is built, and tmList stays null.
		if (fxpcJson != null) {
			bzRecords = fxpcJson.optJSONArray("bzRecords");
			JSONArray tmRecords = fxpcJson.optJSONArray("tmRecords");
			try {
				// The questionnaire ID comes from the first question record. An empty array makes
				// getJSONObject throw, which is rethrown unchecked.
				wjid = tmRecords.getJSONObject(0).optString("WJID");
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			tmList = NewWskhFxpcData.buildFxpcTm(vFxpcWj, tmRecords, 1, mActivity.findViewById(R.id.scrollView));
			if (stepData != null) {
				tmdac = stepData.optString("TMDAC");
			}
			// Defaults are applied only when the system parameter is on and no saved answers were
			// found.
			if (Config.systemParam.optBoolean("FXPC_DEFAULT", false) 
					&& TextUtils.isEmpty(tmdac)) {
				NewWskhFxpcData.setDefaultTmdac(tmList);
				setAgeAndWork(tmList, mActivity.khlcData.zjbh,mActivity.khlcData.xl);
			}
			// The loop matches each agreement record to the bsd or sd ID. A record whose ID equals
			// both goes to xybsdObj because of the else-if. A missing key ends the loop, and
			// anything unmatched stays an empty object.
			if (initData.has("fxxyArr") && initData.has("xyIDContainer")) {
				try {
					JSONObject xyIDContainer = initData.getJSONObject("xyIDContainer");
					JSONArray arry = initData.getJSONArray("fxxyArr");
					for (int i = 0; i < arry.length(); i ++) {
						JSONObject obj = arry.getJSONObject(i);
						if (obj.getString("ID").equals(xyIDContainer.getString("bsd"))) {
							xybsdObj = obj;
						} else if (obj.getString("ID").equals(xyIDContainer.getString("sd"))) {
							xysdObj = obj;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Finds the age and education questions by substrings of their text and ticks one answer in
	 * each. Answer index 0 is the oldest age band or the highest education level.
	 */
	private void setAgeAndWork(List<TmEntity> tmList,String sfzh,String xl){
		int csrq = 0;
		int nowrq = 0;
		int year = 0;
		for (int i = 0; i < tmList.size(); i++) {
			TmEntity t = tmList.get(i);
			if(t.qdescribe.indexOf("您的年龄") >= 0){
				// 由证件号码中的出生年份计算年龄
				csrq = Integer.valueOf(sfzh.substring(6, 10));
				nowrq = Calendar.getInstance().get(Calendar.YEAR);
			    year = nowrq - csrq;
				// Age is a year difference only. Under 30 picks answer 3, 30 to 44 picks 2, 45 to
				// 54 picks 1, and 55 or more picks 0.
				if(year < 30){
					t.answerBcArr[3].setChecked(true);
				}else if(year < 45){
					t.answerBcArr[2].setChecked(true);
				}else if(year < 55){
					t.answerBcArr[1].setChecked(true);
				}else {
					t.answerBcArr[0].setChecked(true);
				}
			}else if(t.qdescribe.indexOf("接受的最高教育程度") >= 0 && !TextUtils.isEmpty(xl)){
				// This is a substring test on the string, not a list lookup, so xl must be a
				// single code: "6", "7" or "8" picks answer 0. An empty code keeps the default
				// answer.
				if("6,7,8".indexOf(xl)>=0){
					t.answerBcArr[0].setChecked(true);
				}else if("4,5".indexOf(xl)>=0){
					t.answerBcArr[1].setChecked(true);
				}else if("3".indexOf(xl)>=0){
					t.answerBcArr[2].setChecked(true);
				}else {
					t.answerBcArr[3].setChecked(true);
				}
			}
		}
	}

	@Override
	public void loadStepData(JSONObject stepData) {
		// Restores a saved result into the fields and re-ticks the questions. The agreement is
		// treated as read so the checkbox stays ticked.
		tmdac = stepData.optString("TMDAC");
		score = stepData.optInt("SCORE");
		cpdj = stepData.optString("FXCSNL");
		cpdjsm = stepData.optString("FXCSNLMC");
		NewWskhFxpcData.setTmdac(tmList, tmdac);
		readFlag = true;
		cb_wjgzs.setChecked(true);
	}

	private View.OnClickListener pcjgClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing is sent when getScore reports false, though tmdac is still overwritten.
			if (getScore()) {
				WskFxpcThread thread = new WskFxpcThread(mActivity);
				thread.execute("getFxpcDjAndScore", wjid, tmdac, new OnEditViewListener<JSONObject>() {
					@Override
					public void editView(InterruptThread thread, JSONObject data) {
						try {
							// If a key is missing, a message is shown and the view is left
							// unchanged. Fields read before the missing key keep their new values.
							score = data.getInt("cpdf");
							cpdj = data.getString("cpdj");
							cpdjsm = data.getString("cpdjsm");
						} catch (JSONException e) {
							MsgBuilder.sendMsg(mActivity, 5, e.getMessage());
							return;
						}
						// Grade "11" shows the red low-risk tip, hides both checkbox areas and
						// disables next. dataSave would then send an empty FXXY array.
						if (cpdj.equals("11")) {
							tv_fxpc_tip.setTextColor(Color.RED);
							tv_fxpc_tip.setText(getString(R.string.fxcp_low_tip));
							tv_fxpc_tip.setVisibility(View.VISIBLE);
							cb_pcxy.setVisibility(View.GONE);
							li_wjxyarea.setVisibility(View.GONE);
							nextBtn.setEnabled(false);
						} else if (cpdj.equals("12") || cpdj.equals("13")) {
							if (xyObj == xysdObj) {// 换成另一份协议，须重新阅读勾选
								readFlag = false;
								cb_wjgzs.setChecked(false);
							}
							xyObj = xybsdObj;
							tv_wjxy.setText(xyObj.optString("XYBT"));
							li_wjxyarea.setVisibility(View.VISIBLE);
							tv_fxpc_tip.setVisibility(View.GONE);
							cb_pcxy.setVisibility(View.GONE);
							nextBtn.setEnabled(true);
						} else {
							if (xyObj == xybsdObj) {// 换成另一份协议，须重新阅读勾选
								readFlag = false;
								cb_wjgzs.setChecked(false);
							}
							xyObj = xysdObj;
							tv_wjxy.setText(xyObj.optString("XYBT"));
							tv_fxpc_tip.setTextColor(Color.BLACK);
							tv_fxpc_tip.setVisibility(View.VISIBLE);
							cb_pcxy.setVisibility(View.GONE);
							tv_fxpc_tip.setText(getString(R.string.fxcp_tip));
							li_wjxyarea.setVisibility(View.VISIBLE);
							nextBtn.setEnabled(true);
						}

						// For example, score 35 gives "35分-" followed by cpdjsm.
						tv_pcjg.setText(score + "分-" + cpdjsm);
						ll_pcjg.setVisibility(View.VISIBLE);
						vFxpcWj.setVisibility(View.GONE);
						fxpc_btn.setVisibility(View.GONE);
						mActivity.topName.setText("评测结果");
						
						// 布局完成后按可见区域高度调整布局
						// After the result view is laid out, stretch the layout to the visible
						// height minus the top bar, but only if it is shorter. For example, a
						// visible frame of 1800 with topHeight 150 gives 1650.
						layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			            @Override 
			            public void onGlobalLayout() { 
			            		int height = layout.getHeight();
			            		Rect outRect = new Rect();
								mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
			            		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			            		// The new height subtracts topHeight, while the test below
			            		// compares against the full visible height.
			            		layoutParams.height = outRect.height() - mActivity.topHeight;
			            		if (height < outRect.height()) {
			            			layout.setLayoutParams(layoutParams);
									
			            		}
			                    // Removed after the first callback, so the stretch runs once per
			                    // displayed result.
			                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			            }  
			            }); 
					}
				});
			}
		}
	};
	
	private View.OnClickListener cxpcClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shows the questionnaire again with the earlier answers. Score, grade, agreement
			// choice and next-button state are kept until the next submit.
			vFxpcWj.setVisibility(View.VISIBLE);
			fxpc_btn.setVisibility(View.VISIBLE);
			ll_pcjg.setVisibility(View.GONE);
			mActivity.topName.setText("风险评测");
			// 恢复布局高度
			// Resets the layout to wrap content, undoing the stretch applied when the result was
			// shown.
			layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override 
	            public void onGlobalLayout() { 
	            		layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	            }  
            }); 
		}
	};

	/**
	 * The helper returns an array with the answer string at index 0 and a Boolean at index 1. The
	 * answer string is stored whatever the Boolean is.
	 */
	private boolean getScore() {
		Object[] result = NewWskhFxpcData.getScore(tmList, true, true);
		tmdac = (String) result[0];
		return (Boolean) result[1];
	}

}
