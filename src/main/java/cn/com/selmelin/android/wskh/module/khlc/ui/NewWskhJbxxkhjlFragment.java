/*
 * Collects and checks a client's basic personal details for one step of the account-opening flow,
 * then saves them. dataInitialize sets up the agreement link and the scan-channel state, then
 * calls showed, which may fill the form from recognized card data and builds the branch tree used
 * by the branch picker. loadStepData refills the form from saved step JSON. validation cleans and
 * checks the input and keeps its result in vr, which dataSave then uses to build the entity.
 * dataSave blocks until the user answers a confirmation dialog, runs an identity check and saves
 * the step; bad-record codes use commas in the form and semicolons in saved data.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.dataprocess.DataTool;
import cn.com.selmelin.android.tools.dataprocess.lang.ValidationResult;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.tools.thread.OnEditViewListener;
import cn.com.selmelin.android.tools.validation.SimpleValidation;
import cn.com.selmelin.android.tools.validation.SimpleValidationType;
import cn.com.selmelin.android.view.DateEditText;
import cn.com.selmelin.android.widget.dialog.CustomDialog2;
import cn.com.selmelin.android.widget.dict.DictData;
import cn.com.selmelin.android.widget.dict.SimpleDictData;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.common.Tree;
import cn.com.selmelin.android.wskh.common.TreeNode;
import cn.com.selmelin.android.wskh.common.dialog.AlertDialogv2;
import cn.com.selmelin.android.wskh.common.dict.DataAdapter3;
import cn.com.selmelin.android.wskh.common.dict.DictEditText3;
import cn.com.selmelin.android.wskh.common.dict.YybDialog;
import cn.com.selmelin.android.wskh.module.khlc.WskhBaseFragment;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhJbxxData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhStepData;
import cn.com.selmelin.android.wskh.module.khlc.om.Jbxx;
import cn.com.selmelin.android.wskh.module.khlc.process.WskhJbxxThread;

import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NewWskhJbxxkhjlFragment extends WskhBaseFragment {
    /**
     * Set by validation() and passed to DataTool.getEntity in dataSave, so validation must run
     * before dataSave for the entity to be built from a current result.
     */
    ValidationResult vr;

    @InjectView(R.id.et_sjsyr)
    EditText et_sjsyr;//实际受益人
    @InjectView(R.id.et_sjkzr)
    EditText et_sjkzr;//实际控制人
    @InjectView(R.id.et_khxm)
    private EditText etKhxm; //姓名
    @InjectView(R.id.btn_cq)
    private TextView etCq; //证件有效期长期
    @InjectView(R.id.et_zjbh)
    private EditText etZjbh; //证件编号
    @InjectView(R.id.et_zjdz)
    private EditText etZjdz;//证件地址
    @InjectView(R.id.et_yzbm)
    private EditText etYzbm;//邮政编码
    @InjectView(R.id.et_txdz)
    private EditText etTxdz;//通信地址
    @InjectView(R.id.et_zjyxq)
    private DateEditText etZjyxq;//证件有效期

    @InjectView(R.id.et_zy)
    DictEditText3 etZy;//职业

    @InjectView(R.id.et_cshy)
    DictEditText3 etCshy;//从事行业

    @InjectView(R.id.et_xl)
    DictEditText3 etXl;//学历

    @InjectView(R.id.et_blcxjl)
    DictEditText3 etBlcxjl;//不良诚信记录

    @InjectView(R.id.et_sssm)
    DictEditText3 etSssm;//税收声明

    @InjectView(R.id.et_yjllrsj)
    EditText et_yjllrsj;//应急联络人手机
    @InjectView(R.id.et_zw)
    EditText et_zw;//职务

    @InjectView(R.id.yxryxy)
    TextView tv_yxryxy;  //营销人员协议
    /**
     * The shown branch name is the text; the branch ID is kept in the tag, and dataSave sends the
     * tag as YYB.
     */
    @InjectView(R.id.et_yyb)
    EditText et_yyb;

    @InjectView(R.id.cb_yxryxy)
    CheckBox cb_yxryxy;

    /**
     * Enabled only while cb_yxryxy is checked outside the scan channel; validation requires
     * exactly 8 characters here when the box is checked.
     */
    @InjectView(R.id.et_yxrybh)
    EditText et_yxrybh;

    /**
     * Set in dataInitialize when yxxxObj is present; while true, the checkbox listener no longer
     * enables or clears the salesperson code field.
     */
    boolean isEwmkh = false;

    // 0: 等待确认, 1: 确认继续, 2: 取消
    private volatile int canGoNext = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wskh_xxqr, null, false);
    }

    /**
     * Built by showed() from the province, city and branch arrays; read by the branch picker and
     * by the branch match in dataInitialize.
     */
    private Tree tree;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before the listeners below are attached, so any text it sets does not pass through
        // the name watcher.
        initFirstStep();
        etKhxm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Each change to the client name is copied into the beneficial owner and controlling
            // person fields, so an edit to either of those is overwritten by the next name change.
            @Override
            public void afterTextChanged(Editable s) {
                // 当文本改变的时候调用
                et_sjsyr.setText(s.toString());
                et_sjkzr.setText(s.toString());
            }
        });
        cb_yxryxy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // In the scan channel the salesperson code is fixed, so checking or unchecking the
                // box leaves the field as dataInitialize set it.
                if (!isEwmkh) {
                    if (isChecked) {
                        et_yxrybh.setEnabled(true);
                    } else {
                        // Unchecking also clears the code, so validation never sees a leftover
                        // code with the box unchecked.
                        et_yxrybh.setEnabled(false);
                        et_yxrybh.setText("");
                    }
                }
            }
        });
        // Each dictionary adapter fills its list from an array in initData and returns false if
        // that fails; initData must be loaded before a picker is opened.
        etZy.setDataAdapter(new DataAdapter3(mActivity) {

            @Override
            public boolean setDataList(List<DictData> list, Map<String, Object> dataExtParams) {
                boolean flag = true;
                try {
                    WskhStepData.getDict("GT_ZYDM", list, initData.optJSONArray("zydm"));
                } catch (Exception e) {
                    flag = false;
                    e.printStackTrace();
                }
                return flag;
            }
        });
        etCshy.setDataAdapter(new DataAdapter3(mActivity) {

            @Override
            public boolean setDataList(List<DictData> list, Map<String, Object> dataExtParams) {
                boolean flag = true;
                try {
                    WskhStepData.getDict("GT_CSHY", list, initData.optJSONArray("cshy"));
                } catch (Exception e) {
                    flag = false;
                    e.printStackTrace();
                }
                return flag;
            }
        });
        etXl.setDataAdapter(new DataAdapter3(mActivity) {

            @Override
            public boolean setDataList(List<DictData> list, Map<String, Object> dataExtParams) {
                boolean flag = true;
                try {
                    WskhStepData.getDict("GT_XLDM", list, initData.optJSONArray("xldm"));
                } catch (Exception e) {
                    flag = false;
                    e.printStackTrace();
                }
                return flag;
            }
        });
        etBlcxjl.setDataAdapter(new DataAdapter3(mActivity) {

            @Override
            public boolean setDataList(List<DictData> list, Map<String, Object> dataExtParams) {
                boolean flag = true;
                try {
                    WskhStepData.getDict("blcxjldm", list, initData.optJSONArray("blcxjldm"));

                } catch (Exception e) {
                    flag = false;
                    e.printStackTrace();
                }
                return flag;
            }
        });
        // The tax statement list is fixed in code with codes "1" to "3"; dataSave lets the user
        // continue only when code "1" is picked.
        etSssm.setDataAdapter(new DataAdapter3(mActivity) {

            @Override
            public boolean setDataList(List<DictData> list, Map<String, Object> dataExtParams) {
                boolean flag = true;
                try {
                    SimpleDictData sdd = new SimpleDictData("1", "仅为中国税收居民", "");
                    list.add(sdd);
                    sdd = new SimpleDictData("2", "仅为非居民", "");
                    list.add(sdd);
                    sdd = new SimpleDictData("3", "即是中国税收居民又是其他国家（地区）税收居民", "");
                    list.add(sdd);

                } catch (Exception e) {
                    flag = false;
                    e.printStackTrace();
                }
                return flag;
            }
        });
        // Fills the validity date with the "long-term" string resource; validation accepts the
        // literal 长期 as the one value shorter than 8 characters.
        etCq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etZjyxq.setText(R.string.txt_cq);
            }
        });
        et_yyb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WskhJbxxThread t = new WskhJbxxThread(mActivity);
                t.setShowProgress(true);
                // Opens the branch picker over the current tree in a worker with a progress
                // display; the callback stores the picked node's name as text and its branch ID as
                // tag.
                t.execute("queryYyb", tree, new YybDialog.YybDialogCallBack() {
                    @Override
                    public void setValue(TreeNode treeNode) {
                        et_yyb.setText(treeNode.getName());
                        et_yyb.setTag(treeNode.getYybID());
                    }
                });
            }
        });
    }

    @Override
    public void dataInitialize(JSONObject initData) {
        // Stored in the shared Config so other steps can read this channel's branch code; it falls
        // back to an empty string when missing.
        Config.yx_yyb = initData.optString("YX_YYB", "");//初始化渠道营销营业部代码
        final JSONObject htxyJson = initData.optJSONObject("htxyJson");
        // Without htxyJson the agreement title gets no click handler and the salesperson code
        // field is not disabled here.
        if (htxyJson != null) {
            tv_yxryxy.setText(htxyJson.optString("XYBT"));
            tv_yxryxy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomDialog2 customDialog = new CustomDialog2(mActivity, R.layout.html_layout
                            , new CustomDialog2.DialogCreateListener() {
                        public void onCreate(LinearLayout contentRootView) {
                            WebView webView = contentRootView.findViewById(R.id.html_view);
                            webView.loadDataWithBaseURL(null, htxyJson.optString("XYNR"), "text/html", "UTF-8", null);
                            webView.getSettings().setBuiltInZoomControls(true);
                            webView.getSettings().setSupportZoom(true);
                        }
                    }, R.style.zt_dialog);
                    customDialog.setSizePercent(0.9f, 0.6f);
                    customDialog.setTitleText(htxyJson.optString("XYBT"));
                    customDialog.show();
                }
            });

            // The code field starts disabled and stays so until the agreement box is checked.
            et_yxrybh.setEnabled(false);
        }
        JSONObject yxxxObj = initData.optJSONObject("yxxxObj");
        if (yxxxObj != null) {
            //说明是扫码渠道开户
            isEwmkh = true;
            // The salesperson code comes from the scan data and is locked.
            et_yxrybh.setText(yxxxObj.optString("yxrybm"));
            et_yxrybh.setEnabled(false);
            int yybbm = yxxxObj.optInt("yyb");
            // Reads tree before showed() runs at the end of this method, so tree must already be
            // built by an earlier showed() call. A branch whose integer ID equals yyb sets the
            // tag, name and checkbox and locks the branch field. If no node matches, the branch
            // stays unset.
            for (TreeNode node : this.tree.getYybList()) {
                if (node.getYybID() == yybbm) {
                    et_yyb.setTag(yxxxObj.optString("yyb"));
                    et_yyb.setText(node.getName());
                    // isEwmkh is already true, so checking the box here does not re-enable the
                    // code field.
                    cb_yxryxy.setChecked(true);
                    et_yyb.setEnabled(false);
                }
            }
        }
        // Called last so OCR filling and tree building happen after the agreement and scan state
        // are set.
        showed();
    }

    @Override
    public void showed() {
        // newYx is a one-shot flag: when set, recognized card data is fetched once and copied into
        // the form, and the flag is cleared so later calls skip the fetch until showTipInfo sets
        // it again.
        if (mActivity != null && mActivity.newYx) {
            WskhJbxxThread t = new WskhJbxxThread(mActivity);
            t.setCancelable(false);
            t.setShowProgress(true);
            t.execute(
                    "getOcrData",
                    mActivity,
                    new OnEditViewListener<JSONObject>() {
                        @Override
                        public void editView(InterruptThread thread, JSONObject jo) {
                            etKhxm.setText(mActivity.khlcData.khxm);
                            et_sjkzr.setText(mActivity.khlcData.khxm);//实际控制人
                            et_sjsyr.setText(mActivity.khlcData.khxm);//实际受益人
                            etZjbh.setText(mActivity.khlcData.zjbh);
                            etZjdz.setText(mActivity.khlcData.zjdz);
                            etTxdz.setText(mActivity.khlcData.zjdz);
                            etZjyxq.setText(mActivity.khlcData.zjyxq);
                            // A postal code of "000000" is shown as empty.
                            etYzbm.setText(mActivity.khlcData.yzbm.equals("000000") ? "" : mActivity.khlcData.yzbm);
                            showTipInfo();
                        }
                    }
            );
            mActivity.newYx = false;
        }
        // The tree is rebuilt on every call, including calls that skip the OCR fetch.
        tree = WskhJbxxData.getTree(
                initData.optJSONArray("provinceArr"),
                initData.optJSONArray("cityArr"),
                initData.optJSONArray("yybArr")
        );
    }

    @Override
    public void loadStepData(JSONObject stepData) {
        // Saved step JSON is mapped onto Jbxx with Gson and then written into the views by
        // DataTool.setView.
        Jbxx obj = new GsonBuilder().create().fromJson(stepData.toString(), Jbxx.class);
        // 分号换成逗号
        obj.BLCXJL = obj.BLCXJL.replaceAll(";", ",");
        // The saved form separates bad-record codes and names with semicolons; the form shows
        // commas, and dataSave turns them back into semicolons.
        obj.BLCXJLNAME = obj.BLCXJLNAME.replaceAll(";", ",");

        DataTool.setView(obj, Jbxx.class, getView());
        showTipInfo();
        // The branch ID is restored only into the tag; the shown branch name comes from setView.
        et_yyb.setTag(stepData.optString("YYB", ""));
        if (stepData.optBoolean("YXRY_CHECK", false)) {
            cb_yxryxy.setChecked(true);
        } else {
            cb_yxryxy.setChecked(false);
        }
    }


    /**
     * Cleans the text fields first, then runs checks in order and stops at the first failure; each
     * later check runs only while vr.success holds. On failure the note is shown and false is
     * returned.
     */
    @Override
    public boolean validation() {
        // Tabs and line breaks are removed from both addresses; other spaces stay.
        if (!TextUtils.isEmpty(etTxdz.getText())) {
            etTxdz.setText(etTxdz.getText().toString().replaceAll("[\\t\\n\\r]*", ""));
        }
        if (!TextUtils.isEmpty(etZjdz.getText())) {
            etZjdz.setText(etZjdz.getText().toString().replaceAll("[\\t\\n\\r]*", ""));
        }
        if (!TextUtils.isEmpty(etZjbh.getText())) {
            // Whitespace is removed from the ID number and validity date so the length and ID
            // checks see only the characters themselves.
            etZjbh.setText(etZjbh.getText().toString().replaceAll("\\s*", ""));
        }
        if (!TextUtils.isEmpty(etZjyxq.getText())) {
            etZjyxq.setText(etZjyxq.getText().toString().replaceAll("\\s*", ""));
            // Any value under 8 characters other than 长期 is rejected before the form check; a
            // 6-character value fails here.
            if (etZjyxq.getText().toString().length() < 8 && !"长期".equals(etZjyxq.getText().toString())) {
                MsgBuilder.sendMsg(mActivity, 5, "证件有效期格式错误");
                return false;
            }
        }
        // The form check runs over the whole view; its result in vr is later used by dataSave.
        vr = DataTool.validation(Jbxx.class, getView(), false);

        // Each character of the client name and the beneficial owner must be a CJK ideograph; see
        // validName.
        if (vr.success) {
            if (!validName(this.etKhxm.getText().toString())) {
                MsgBuilder.sendMsg(mActivity, 5, "姓名中不能包含非汉字字符");
                return false;
            }
            if (!validName(this.et_sjsyr.getText().toString())) {
                MsgBuilder.sendMsg(mActivity, 5, "实际受益人中不能包含非汉字字符");
                return false;
            }
        }
        // The emergency contact phone must differ from the phone on file for this account opening.
        if (vr.success && mActivity.khlcData.sjh.equals(et_yjllrsj.getText().toString())) {
            MsgBuilder.sendMsg(mActivity, 5, "应急联络人手机号不能与开户手机号相同");
            return false;
        }
        // The ID number, ID address and postal address are then checked in that order, each only
        // if every earlier check passed.
        if (vr.success) {
            vr.merge(SimpleValidation.validation(etZjbh, false, getString(R.string.txt_zjbh), SimpleValidationType.SFZH));
        }

        if (vr.success) {
            vr.merge(SimpleValidation.validation(etZjdz, false, getString(R.string.txt_zjdz), SimpleValidationType.ADDRESS));
        }

        if (vr.success) { // 通讯地址
            vr.merge(SimpleValidation.validation(etTxdz, false, getString(R.string.txt_txdz), SimpleValidationType.ADDRESS));
        }

        // A filled code with an unchecked box adds a failure asking the user to read and sign the
        // agreement.
        if (!TextUtils.isEmpty(et_yxrybh.getText())) {
            if (!cb_yxryxy.isChecked()) {
                vr.merge(new ValidationResult(false, "请阅读并签署" + tv_yxryxy.getText()));
            }
        }
        if (cb_yxryxy.isChecked()) {
            vr.merge(SimpleValidation.validation(et_yxrybh, false, getString(R.string.yxrybh), SimpleValidationType.REQUIRED));
            // With the box checked, the code is required and must be exactly 8 characters, so a
            // 7-character code fails.
            if (vr.success && et_yxrybh.getText().toString().length() != 8) {
                vr.merge(new ValidationResult(false, "营销人员填写不正确"));
            }
        }
        if (!vr.success) {
            MsgBuilder.sendMsg(mActivity, 5, vr.note);
        }
        return vr.success;
    }

    /**
     * Checks each character of the name against U+4E00–U+9FA5 and stops at the first one outside
     * that range. An empty name splits into one empty piece, which fails the check.
     */
    private boolean validName(String oldName) {
        boolean res = true;
        String rel = "^[\\u4e00-\\u9fa5]{1,16}$";
        String[] names = oldName.split("");
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (!name.matches(rel)) {
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * Called off the UI thread, since it blocks while the dialog is open. Returns true only when
     * the user confirms, the identity check succeeds and the server save succeeds.
     */
    @Override
    public boolean dataSave(IHandler uiHandler, InterruptThread thread) {
        boolean flag = false;
        uiHandler.sendMessage(MsgBuilder.build(2));

        // Resets the shared answer, so a choice from an earlier call cannot skip this dialog.
        canGoNext = 0;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialogv2.Builder ad = new AlertDialogv2.Builder(mActivity);
                String tip = "本人确认上述信息的真实、准确和完整。且当这些信息发生变更时，将在30日内通知贵机构，否则本人承担由此造成的不利后果。";
                boolean canNext = true;
                // Any tax statement other than code "1" gets a message that this must be done at a
                // branch, with no confirm button, so the only way out is Back.
                if (!"1".equals(etSssm.getCode())) {
                    tip = "您的税收声明不满足非现场开户要求，请到营业部现场办理此业务";
                    canNext = false;
                }
                ad.setMessage(tip);
                if (canNext) {
                    ad.setPositiveButton(R.string.txt_zzkhsq_s, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            canGoNext = 1;
                        }
                    });
                }
                ad.setNegativeButton("返回", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Back or any other dismissal without confirming marks the answer as
                        // cancelled; confirming sets 1 before the dismiss listener runs, so the
                        // dismiss keeps 1.
                        if (canGoNext != 1) {
                            canGoNext = 2;
                        }
                    }
                }).create().show();
            }
        });
        // Polls every 500 ms until the dialog sets the answer; canGoNext is volatile so this
        // thread sees the value written on the UI thread.
        while (canGoNext == 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        uiHandler.sendMessage(MsgBuilder.build(8));

        // On cancel, returns false without saving.
        if (canGoNext == 2) {
            return flag;
        }


        try {
            // Builds the entity from the views using the vr left by validation().
            Jbxx obj = (Jbxx) DataTool.getEntity(Jbxx.class, getView(), vr);
            // Sex is taken from the ID character at index 16: 1, 3, 5, 7 or 9 gives "1", any other
            // character gives "2". An ID shorter than 17 characters throws here, and the catch
            // below reports it.
            obj.XB = "13579".indexOf(obj.ZJBH.substring(16, 17)) > -1 ? "1" : "2";
            mActivity.khlcData.xb = obj.XB;
            obj.ZJFZJG = mActivity.khlcData.zjfzjg;
            // The birth date is the eight characters at indexes 6 to 13 of the ID number.
            obj.CSRQ = obj.ZJBH.substring(6, 14);
            mActivity.khlcData.csrq = obj.CSRQ;
            mActivity.khlcData.xl = obj.XLDM;
            obj.MZDM = mActivity.khlcData.mzdm;
            // Appending "" turns the tag into a string; an unset tag gives "null".
            obj.YYB = et_yyb.getTag() + "";

            // 逗号换成分号
            obj.BLCXJL = obj.BLCXJL.replaceAll(",", ";");
            // The name is taken from the field's shown text, not from the entity.
            obj.BLCXJLNAME = etBlcxjl.getText().toString().replaceAll(",", ";");
            JSONObject jo = null;
            //保存数据
            JSONObject formJson = new JSONObject(new GsonBuilder().create().toJson(obj));
            // YXRY_CHECK records the checkbox state, and loadStepData reads it back to restore the
            // box.
            formJson.put("YXRY_CHECK", false);
            if (cb_yxryxy.isChecked()) {
                formJson.put("YXRY_CHECK", true);
            }

            thread.updateProgress("身份核查中...");
            // The identity check runs on ID type, number and branch; on failure its note is shown
            // and nothing is saved.
            JSONObject sfhc = WskhJbxxData.checkSf(obj.ZJLB, obj.ZJBH, obj.YYB);
            if (!sfhc.optBoolean("success")) {
                MsgBuilder.sendMsg(uiHandler, 5, sfhc.optString("note"));
            } else {
                thread.updateProgress(getString(R.string.txt_save_tip));
                // The step is saved under stepName, keyed by the phone on file.
                jo = WskhStepData.saveStepData(stepName, formJson, mActivity.khlcData.sjh);

                // Only after a successful save is the form stored locally as {stepName: formJson},
                // which makes the method return true.
                if (jo.optBoolean("success")) {	// 成功才调用
                    JSONObject bzhc = new JSONObject();
                    bzhc.put(stepName, formJson);
                    mActivity.setStepData(bzhc);
                    flag = true;
                } else {
                    MsgBuilder.sendMsg(uiHandler, 5, jo.optString("note"));
                }
            }
        } catch (Exception e) {
            // Any failure, including JSON or substring errors above, is shown as a save error with
            // the exception message, and false is returned.
            e.printStackTrace();
            MsgBuilder.sendMsg(uiHandler, 5, getString(R.string.txt_bcyc) + "[" + e.getMessage() + "]");
        }
        return flag;
    }

    /**
     * 显示提示信息：显示证件照片判断提示信息
     */
    private void showTipInfo() {
        // Runs on a new thread and shows its dialog through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String cardNo = "";
                if (!TextUtils.isEmpty(etZjbh.getText())) {
                    cardNo = etZjbh.getText().toString();
                }

                // An empty or invalid ID number marks the front photo as needing a retake.
                ValidationResult result = SimpleValidation.validation(cardNo, "", SimpleValidationType.SFZH);

                String template = mActivity.getResources().getString(R.string.txt_zpsbxx);

                StringBuffer msg = new StringBuffer(10);

                if (!result.success || cardNo == "null" || "".equals(cardNo)) {
                    msg.append("正面");
                }

                boolean backResult = true;

                // If the issuing authority contains neither 公安局 nor 公安分局, the back photo is also
                // marked; with both bad, the template gets 正面反面.
                if (mActivity.khlcData.zjfzjg.indexOf("公安局") == -1
                        && mActivity.khlcData.zjfzjg.indexOf("公安分局") == -1) {
                    msg.append("反面");
                    backResult = false;
                }
                final String msgTemplate = String.format(template, msg.toString());

                // The dialog appears only when at least one side was marked, so a valid ID number
                // with a matching authority shows nothing.
                if (!result.success || cardNo == "null" || "".equals(cardNo) || !backResult) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialogv2.Builder ad = new AlertDialogv2.Builder(mActivity);
                            ad.setMessage(msgTemplate)
                                    .setPositiveButton(R.string.txt_tip_s, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Setting newYx makes showed() fetch recognized data
                                            // again once the user returns to this step after
                                            // retaking photos.
                                            mActivity.newYx = true;
                                            // 重新识别照片
                                            mActivity.prevStep(null);
                                        }
                                    }).setNegativeButton(R.string.txt_tip_f, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                        }
                    });
                }
            }
        }).start();
    }
}
