/*
 * Base class for each step fragment. The activity fills the public fields, adds the fragment, and
 * then calls dataInitialize and, for a previously saved step, loadStepData. validation runs on the
 * main thread and dataSave on a worker. When the view is created, fields marked with InjectView
 * are filled with the matching views.
 */
package cn.com.selmelin.android.wskh.module.khlc;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * 开户步骤的基类：由WskhActivity设置字段、加入界面，再调用dataInitialize和loadStepData
 */
public abstract class WskhBaseFragment extends Fragment {
    public WskhActivity mActivity;
    public String stepName;
    public JSONObject initData;
    /** 此步骤之前保存的数据，没有为null */
    public JSONObject stepData;
    public Button nextBtn;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 注入带@InjectView的字段
        for (Field field : getClass().getDeclaredFields()) {
            InjectView inject = field.getAnnotation(InjectView.class);
            if (inject != null) {
                field.setAccessible(true);
                try {
                    field.set(this, view.findViewById(inject.value()));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * 界面创建后首次调用showed
     */
    protected void initFirstStep() {
        showed();
    }

    /** 主线程中校验界面输入 */
    public abstract boolean validation();

    /** 工作线程中保存，成功返回true */
    public abstract boolean dataSave(IHandler uiHandler, InterruptThread thread);

    public abstract void dataInitialize(JSONObject initData);

    public abstract void loadStepData(JSONObject stepData);

    /** 步骤显示时调用 */
    public void showed() {
    }
}
