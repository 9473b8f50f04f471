/*
 * A dictionary entry that pairs a code with the name shown for it.
 */
package cn.com.selmelin.android.widget.dict;

/**
 * 字典项：代码和显示的名称
 */
public interface DictData {
    String getCode();

    String getName();
}
