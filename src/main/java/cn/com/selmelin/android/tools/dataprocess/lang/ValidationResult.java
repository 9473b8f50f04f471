/*
 * Mutable pass/fail flag with a message, returned by the validation helpers.
 */
package cn.com.selmelin.android.tools.dataprocess.lang;

/**
 * 校验结果
 */
public class ValidationResult {
    public boolean success;
    public String note;

    public ValidationResult(boolean success, String note) {
        this.success = success;
        this.note = note;
    }

    /** 合并另一个结果，保留第一个失败 */
    public void merge(ValidationResult other) {
        // Only a passing result takes on a failure: merging fail A into a pass gives fail A, and a
        // later fail B leaves A in place.
        if (success && !other.success) {
            success = false;
            note = other.note;
        }
    }
}
