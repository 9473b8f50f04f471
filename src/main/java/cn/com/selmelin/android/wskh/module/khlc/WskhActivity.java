/*
 * Runs the account-opening flow as three step fragments, shown one at a time in a fixed order. On
 * creation it fetches the initialization data for the phone number from the intent as a background
 * task, stores its systemParam in Config, and shows the first step. The next button validates the
 * current fragment, lets it save as a background task, and then either moves on or finishes. Saved
 * step data is kept by step name, so returning to a step reloads what was entered.
 */
package cn.com.selmelin.android.wskh.module.khlc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhStepData;
import cn.com.selmelin.android.wskh.module.khlc.om.KhlcData;
import cn.com.selmelin.android.wskh.module.khlc.ui.NewWskhFxpcFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.NewWskhJbxxkhjlFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.NewWskhZqzhFragment;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开户流程：基本信息、风险评测、证券账户三个步骤，启动时传入手机号(sjh)
 */
public class WskhActivity extends Activity {
    private static final String[] STEP_NAMES = {"jbxx", "fxpc", "zqzh"};
    private static final String[] STEP_TITLES = {"基本信息", "风险评测", "证券账户"};

    public KhlcData khlcData = new KhlcData();
    public TextView topName;
    public int topHeight;
    /** 证件照片为新上传、尚未识别填入表单 */
    public boolean newYx = true;

    private JSONObject initData;
    private final JSONObject stepDatas = new JSONObject();
    private WskhBaseFragment fragment;
    private int stepIndex = -1;
    private Button nextBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wskh_activity);
        topName = findViewById(R.id.top_name);
        nextBtn = findViewById(R.id.btn_next);
        final View topBar = findViewById(R.id.top_bar);
        // The height is read in a posted runnable because the bar has no measured size until
        // layout has run.
        topBar.post(new Runnable() {
            @Override
            public void run() {
                topHeight = topBar.getHeight();
            }
        });
        khlcData.sjh = getIntent().getStringExtra("sjh");
        // The string passed to execute names the method declared in this subclass.
        InterruptThread thread = new InterruptThread(this) {
            public void loadInitData() {
                final JSONObject jo = WskhStepData.getInitData(khlcData.sjh);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the server's note is shown and no step is created.
                        if (!jo.optBoolean("success")) {
                            MsgBuilder.sendMsg(WskhActivity.this, 5, jo.optString("note"));
                            return;
                        }
                        initData = jo.optJSONObject("initData");
                        Config.systemParam = initData.optJSONObject("systemParam");
                        showStep(0);
                    }
                });
            }
        };
        thread.setShowProgress(true);
        thread.execute("loadInitData");
    }

    /**
     * 按步骤名保存已提交的步骤数据
     */
    public void setStepData(JSONObject stepData) {
        try {
            // Keys are merged into stepDatas, so a later value for the same step name replaces the
            // earlier one.
            for (Iterator<String> it = stepData.keys(); it.hasNext(); ) {
                String key = it.next();
                stepDatas.put(key, stepData.get(key));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 上一步；第一步时重新显示第一步
     */
    public void prevStep(View view) {
        // The index is clamped at 0, so going back from the first step rebuilds it from its saved
        // data.
        showStep(Math.max(stepIndex - 1, 0));
    }

    /**
     * 下一步：校验后在后台保存，成功则显示下一步，最后一步后结束
     */
    public void nextStep(View view) {
        final WskhBaseFragment current = fragment;
        // Validation runs on the main thread before any background work; if it fails, the step
        // stays as it is.
        if (!current.validation()) {
            return;
        }
        InterruptThread thread = new InterruptThread(this) {
            public void save() {
                // When dataSave returns false nothing else happens here, so the current step stays
                // on screen.
                if (current.dataSave(uiHandler, this)) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // stepIndex is checked when the post runs; after the last of the three
                            // steps the activity finishes.
                            if (stepIndex == STEP_NAMES.length - 1) {
                                finish();
                            } else {
                                showStep(stepIndex + 1);
                            }
                        }
                    });
                }
            }
        };
        thread.setShowProgress(true);
        thread.execute("save");
    }

    private void showStep(int index) {
        // Indexes 0 and 1 choose the first two steps; any other value gives the securities-account
        // step.
        WskhBaseFragment step = index == 0 ? new NewWskhJbxxkhjlFragment()
                : index == 1 ? new NewWskhFxpcFragment() : new NewWskhZqzhFragment();
        step.mActivity = this;
        step.stepName = STEP_NAMES[index];
        step.initData = initData;
        step.stepData = stepDatas.optJSONObject(step.stepName);
        step.nextBtn = nextBtn;
        stepIndex = index;
        fragment = step;
        topName.setText(STEP_TITLES[index]);
        nextBtn.setEnabled(true);
        // The fields are set before the commit so the fragment already has them when its view is
        // created. commitNow runs synchronously, so the view and the injected fields exist before
        // dataInitialize and loadStepData are called.
        getFragmentManager().beginTransaction().replace(R.id.step_content, step).commitNow();
        step.dataInitialize(initData);
        // Saved data is loaded only for a step that was saved before, for example when going back.
        if (step.stepData != null) {
            step.loadStepData(step.stepData);
        }
    }
}
