/*
 * Field annotation read at run time: value is a view id, label goes into error texts such as label
 * + "不能为空", and empty set to true lets the field stay blank.
 */
package cn.com.selmelin.android.tools.dataprocess.lang;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体字段对应的界面控件：控件ID、名称、是否可为空
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewField {
    int value();

    String label();

    boolean empty() default false;
}
