/*
 * Base for the step tests: every test gets a new StandInServer on a free port and points
 * EasyHttpEngine at it before any activity starts. start() builds WskhActivity for a phone number.
 * The other helpers find views, wait for asynchronous results and walk the jbxx and fxpc steps.
 * The app does its network work on background threads, so every check goes through waitFor, which
 * keeps running the main looper until the result shows up.
 */
package cn.com.selmelin.android.wskh.module.khlc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.selmelin.android.stub.StandInServer;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.dict.DictEditText3;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the stand-in server and WskhActivity; helpers walk the steps as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class WskhTestBase {
    protected StandInServer server;
    protected WskhActivity activity;

    @Before
    public void startServer() throws Exception {
        // A new server for each test means changes a test makes to server.data or server.steps do
        // not leak into the next test.
        server = new StandInServer(0);
        server.start();
        EasyHttpEngine.initConfig("http://127.0.0.1", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void start(String sjh) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WskhActivity.class).putExtra("sjh", sjh);
        // setup() takes the activity through create, start and resume. The first step then starts
        // loading for the given sjh.
        activity = Robolectric.buildActivity(WskhActivity.class, intent).setup().get();
    }

    /** Idles the main looper while the app's worker threads run, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1000 times at 10 ms each, about ten seconds. Idling the main looper lets
        // callbacks posted by worker threads run between checks.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more so that a timeout fails here, at the waiting caller.
        assertTrue(condition.getAsBoolean());
    }

    protected void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected String stepName() {
        // The current step is whichever fragment fills step_content. Before the first load
        // completes, or after it fails, there is none and this returns null.
        WskhBaseFragment step = (WskhBaseFragment) activity.getFragmentManager().findFragmentById(R.id.step_content);
        return step == null ? null : step.stepName;
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** The view's text, null while no step shows it. */
    protected String text(int id) {
        TextView view = view(id);
        return view == null ? null : view.getText().toString();
    }

    /** Waits for a new alert dialog whose message holds the text. */
    protected AlertDialog waitForAlert(String message) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(message));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The dictionary field fills in its text asynchronously after a code is set, so the method
     * waits until the text is not empty.
     */
    protected void setCode(int id, String code) throws InterruptedException {
        DictEditText3 field = view(id);
        field.setCode(code);
        waitFor(() -> field.getText().length() > 0);
    }

    protected void next() {
        view(R.id.btn_next).performClick();
    }

    /** Fills what the OCR leaves open on 基本信息 and confirms the save. */
    protected void passJbxx() throws InterruptedException {
        fillJbxx();
        next();
        waitForAlert("本人确认").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "fxpc".equals(stepName()));
    }

    protected void fillJbxx() throws InterruptedException {
        waitFor(() -> "张三".equals(text(R.id.et_khxm)));
        setCode(R.id.et_zy, "1");
        setCode(R.id.et_cshy, "1");
        setCode(R.id.et_xl, "7");
        setCode(R.id.et_blcxjl, "1");
        setCode(R.id.et_sssm, "1");
        ((TextView) view(R.id.et_zw)).setText("职员");
        ((TextView) view(R.id.et_yjllrsj)).setText("13700000000");
        view(R.id.et_yyb).performClick();
        // The 营业部 field opens three pickers one after another. Each round waits for a dialog
        // different from the one just handled, then picks the first item.
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 3; i++) {
            AlertDialog shown = previous;
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
            previous = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(previous).clickOnItem(0);
        }
        // Lets the last picker's selection reach the field before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the questionnaire with answers[i] for question i, submits and waits for the result. */
    protected void answer(int... answers) throws InterruptedException {
        // fxpc_wj alternates a question title with its RadioGroup, so question i's answers are
        // child 2 * i + 1, and answers[i] is the index of the button to click.
        android.widget.LinearLayout questions = view(R.id.fxpc_wj);
        for (int i = 0; i < answers.length; i++) {
            ((RadioGroup) questions.getChildAt(2 * i + 1)).getChildAt(answers[i]).performClick();
        }
        view(R.id.fxpc_btn).performClick();
    }

    /** Scores 17 (成长型), reads and ticks the agreement and saves the step. */
    protected void passFxpc() throws InterruptedException {
        answer(2, 0, 2, 2, 2);
        waitFor(() -> view(R.id.wjxy_area).isShown());
        // The agreement must be opened before its box can be ticked. Idling shows the dialog so
        // that it can be dismissed.
        view(R.id.cgxy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().dismiss();
        view(R.id.cb_wjgzs).performClick();
        next();
        waitFor(() -> "zqzh".equals(stepName()));
    }
}
