/*
 * Drives WskhActivity from start to finish the way a customer would, through the WskhTestBase
 * helpers and its StandInServer. The first test checks the step order jbxx → fxpc → zqzh, what the
 * server keeps for each step, and going back. The second test checks that an unknown number, or an
 * unreachable server, shows a toast and no step.
 */
package cn.com.selmelin.android.wskh.module.khlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.CheckBox;

import cn.com.selmelin.android.wskh.R;

import org.junit.Test;

public class WskhActivityTest extends WskhTestBase {

    @Test
    public void runsTheStepsInOrderSavesEachAndGoesBack() throws Exception {
        start("13800000000");
        assertEquals("基本信息", text(R.id.top_name));
        passJbxx();
        assertEquals("风险评测", text(R.id.top_name));
        assertEquals("110101199003071233", server.steps.get("13800000000").getAsJsonObject("jbxx").get("ZJBH").getAsString());

        // Going back must restore the saved jbxx form. The test waits for the restored 职务 before
        // saving again, because saving sooner would send a half-filled form.
        activity.prevStep(null);
        assertEquals("jbxx", stepName());
        waitFor(() -> "职员".equals(text(R.id.et_zw)));
        next();
        waitForAlert("本人确认").getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "fxpc".equals(stepName()));

        passFxpc();
        assertEquals("证券账户", text(R.id.top_name));
        ((CheckBox) view(R.id.cb_ydxy)).setChecked(true);
        next();
        // Saving the last step with the agreement ticked closes the activity, and only then is the
        // zqzh data checked on the server.
        waitFor(() -> activity.isFinishing());
        assertEquals("1", server.steps.get("13800000000").getAsJsonObject("zqzh").get("GDKH_SH").getAsString());
    }

    @Test
    public void anUnknownPhoneNumberOrNoServerShowsNoStep() throws Exception {
        start("13000000000");
        waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertNull(stepName());
        // With the server stopped, the second start must fail in its own way. The count of two
        // toasts tells it apart from the first failure's toast.
        server.stop();
        start("13800000000");
        waitFor(() -> org.robolectric.shadows.ShadowToast.shownToastCount() == 2);
        assertNull(stepName());
    }
}
