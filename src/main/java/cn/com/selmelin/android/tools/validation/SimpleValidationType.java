/*
 * Chooses which extra check SimpleValidation.validation applies beyond requiring a value.
 */
package cn.com.selmelin.android.tools.validation;

/**
 * 校验类型：必填、身份证号、地址
 */
public enum SimpleValidationType {
    REQUIRED, SFZH, ADDRESS
}
