/*
 * Static checks that return a ValidationResult: every type needs a non-empty value, SFZH also
 * needs a valid 18-character ID number and ADDRESS a minimum length; the EditText overload can let
 * an empty field pass.
 */
package cn.com.selmelin.android.tools.validation;

import android.widget.EditText;

import cn.com.selmelin.android.tools.dataprocess.lang.ValidationResult;
import cn.com.selmelin.android.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 简单校验
 */
public class SimpleValidation {

    /** emptyPasses 为 true 时空值通过 */
    public static ValidationResult validation(EditText et, boolean emptyPasses, String label, SimpleValidationType type) {
        // Only an empty field skips the checks; any other text, including spaces, is checked
        // without trimming.
        return emptyPasses && et.length() == 0 ? new ValidationResult(true, "") : validation(et.getText().toString(), label, type);
    }

    /** 空值不通过 */
    public static ValidationResult validation(String value, String label, SimpleValidationType type) {
        if (value == null || value.isEmpty()) {
            return new ValidationResult(false, label + "不能为空");
        }
        // REQUIRED needs nothing beyond the emptiness test above.
        if (type == SimpleValidationType.SFZH && !isSfzh(value)) {
            return new ValidationResult(false, label + "格式不正确");
        }
        // 汉字按2计
        if (type == SimpleValidationType.ADDRESS && StringUtil.getEnLen(value) < 16) {
            // The threshold of 16 matches the 8 characters named in the message under the
            // two-per-character count.
            return new ValidationResult(false, label + "不能少于8个汉字");
        }
        return new ValidationResult(true, "");
    }

    // 18位身份证号：出生日期有效且不晚于今天，校验码按 ISO 7064 MOD 11-2
    private static boolean isSfzh(String s) {
        // 17 digits followed by a digit or an upper-case X; a lower-case x is rejected.
        if (!s.matches("\\d{17}[\\dX]")) {
            return false;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Strict parsing rejects impossible dates such as month 13 or day 32 instead of rolling
        // them over.
        f.setLenient(false);
        try {
            if (f.parse(s.substring(6, 14)).after(new Date())) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // The weight at position i is 2^(17-i) mod 11: 7 for the first digit (131072 mod 11)
            // down to 2 for the 17th.
            sum += (s.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        // sum mod 11 indexes the table, so remainder 2 needs check character X and remainder 0
        // needs 1.
        return "10X98765432".charAt(sum % 11) == s.charAt(17);
    }
}
