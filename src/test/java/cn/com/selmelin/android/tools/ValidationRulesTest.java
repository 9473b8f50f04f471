/*
 * Pins down the rules of the validation helpers: SimpleValidation's resident ID check, how
 * ValidationResult.merge keeps the first failure, and how DataTool maps @ViewField fields to views
 * by id. The DataTool test runs under Robolectric because it builds real EditText views.
 */
package cn.com.selmelin.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.selmelin.android.tools.dataprocess.DataTool;
import cn.com.selmelin.android.tools.dataprocess.lang.ValidationResult;
import cn.com.selmelin.android.tools.dataprocess.lang.ViewField;
import cn.com.selmelin.android.tools.validation.SimpleValidation;
import cn.com.selmelin.android.tools.validation.SimpleValidationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidationRulesTest {

    public static class Form {
        @ViewField(value = 1, label = "姓名")
        public String NAME;
        @ViewField(value = 2, label = "编号", empty = true)
        public String NO;
    }

    private static boolean sfzh(String value) {
        return SimpleValidation.validation(value, "证件号码", SimpleValidationType.SFZH).success;
    }

    @Test
    public void residentIdNeedsEighteenCharactersABirthDateAndTheCheckDigit() {
        // A valid number has 18 characters and a real birth date, and its last character is a
        // check digit from a weighted sum mod 11. For the first 17 digits here the sum is 174, and
        // 174 mod 11 = 9, which maps to '3'. For the second number the sum is 156 and 156 mod 11 =
        // 2, which maps to 'X'.
        assertTrue(sfzh("110101199003071233"));
        assertTrue(sfzh("11010119900307002X"));
        // The rejected numbers in order: a wrong check digit, 30 February, a birth year of 2099,
        // and only 17 characters.
        assertFalse(sfzh("110101199003071234"));
        assertFalse(sfzh("110101199002301236"));
        assertFalse(sfzh("110101209901011239"));
        assertFalse(sfzh("11010119900307123"));
        assertEquals("证件号码格式不正确",
                SimpleValidation.validation("110101199003071234", "证件号码", SimpleValidationType.SFZH).note);
    }

    @Test
    public void mergeKeepsTheFirstFailure() {
        // The result starts as a success, and each failed merge after the first leaves the note
        // "第一" in place. The closing successful merge does not reset it.
        ValidationResult vr = new ValidationResult(true, "");
        vr.merge(new ValidationResult(false, "第一"));
        vr.merge(new ValidationResult(false, "第二"));
        vr.merge(new ValidationResult(true, ""));
        assertFalse(vr.success);
        assertEquals("第一", vr.note);
    }

    @Test
    public void dataToolRequiresFieldsUnlessMarkedEmptyAndReadsThemBack() throws Exception {
        LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
        EditText name = new EditText(root.getContext());
        name.setId(1);
        EditText no = new EditText(root.getContext());
        no.setId(2);
        root.addView(name);
        root.addView(no);
        // With both fields blank, the false flag reports the first required field by its label,
        // while the true flag lets the same blank form pass.
        assertEquals("姓名不能为空", DataTool.validation(Form.class, root, false).note);
        assertTrue(DataTool.validation(Form.class, root, true).success);
        // The padding around the name shows that getEntity trims text. setView then runs the other
        // way and writes each field into the view with its id.
        name.setText(" 张三 ");
        ValidationResult vr = DataTool.validation(Form.class, root, false);
        assertTrue(vr.success);
        assertEquals("张三", ((Form) DataTool.getEntity(Form.class, root, vr)).NAME);
        Form form = new Form();
        form.NAME = "李四";
        form.NO = "7";
        DataTool.setView(form, Form.class, root);
        assertEquals("7", no.getText().toString());
    }
}
