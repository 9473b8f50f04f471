/*
 * Field annotation kept at run time, so code that reads fields by reflection can get the view id
 * it holds.
 */
package cn.com.selmelin.android.app.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 按视图id注入字段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
    int value();
}
