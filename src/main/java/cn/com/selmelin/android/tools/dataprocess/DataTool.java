/*
 * Moves values between an entity class and a view tree by reflection, pairing each field annotated
 * with ViewField with the view whose id the annotation holds. validation checks required fields,
 * getEntity builds a new object from the views, and setView writes an object back. All three use
 * the same findViewById lookup: they read a code from DictEditText3 views and text from any other
 * view, which is cast to TextView.
 */
package cn.com.selmelin.android.tools.dataprocess;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.com.selmelin.android.tools.dataprocess.lang.ValidationResult;
import cn.com.selmelin.android.tools.dataprocess.lang.ViewField;
import cn.com.selmelin.android.wskh.common.dict.DictEditText3;

import java.lang.reflect.Field;

/**
 * 实体与界面之间的数据处理：按 @ViewField 把 String 字段与控件对应（字典框取代码）
 */
public class DataTool {

    /** 按字段声明顺序返回第一个不该为空却为空的字段 */
    public static ValidationResult validation(Class<?> cls, View root, boolean emptyPasses) {
        // With emptyPasses true nothing can fail, so a success result is always returned; fields
        // with no ViewField or with empty() true are skipped.
        for (Field f : cls.getDeclaredFields()) {
            ViewField vf = f.getAnnotation(ViewField.class);
            if (vf != null && !vf.empty() && !emptyPasses && TextUtils.isEmpty(read(root.findViewById(vf.value())))) {
                return new ValidationResult(false, vf.label() + "不能为空");
            }
        }
        return new ValidationResult(true, "");
    }

    /** 校验未通过时返回 null，否则从界面读出新实体 */
    public static Object getEntity(Class<?> cls, View root, ValidationResult vr) throws ReflectiveOperationException {
        if (vr != null && !vr.success) {
            return null;
        }
        // Needs an accessible no-argument constructor, or NoSuchMethodException or
        // IllegalAccessException is thrown.
        Object obj = cls.getDeclaredConstructor().newInstance();
        for (Field f : cls.getDeclaredFields()) {
            ViewField vf = f.getAnnotation(ViewField.class);
            if (vf != null) {
                // setAccessible is never called, so each annotated field must be an accessible
                // String field, or this throws IllegalAccessException or IllegalArgumentException;
                // a null vr counts as passing.
                f.set(obj, read(root.findViewById(vf.value())));
            }
        }
        return obj;
    }

    /** 把实体字段写回界面 */
    public static void setView(Object obj, Class<?> cls, View root) {
        try {
            for (Field f : cls.getDeclaredFields()) {
                ViewField vf = f.getAnnotation(ViewField.class);
                if (vf == null) {
                    continue;
                }
                View v = root.findViewById(vf.value());
                // The cast requires every annotated field to be a String; a null value goes to
                // setCode or setText unchanged.
                String s = (String) f.get(obj);
                if (v instanceof DictEditText3) {
                    ((DictEditText3) v).setCode(s);
                } else {
                    ((TextView) v).setText(s);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static String read(View v) {
        // TextView text is trimmed, so "  abc " reads as "abc" and whitespace-only input counts as
        // empty in validation; DictEditText3 codes are returned without trimming.
        return v instanceof DictEditText3 ? ((DictEditText3) v).getCode() : ((TextView) v).getText().toString().trim();
    }
}
