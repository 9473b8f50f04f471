/*
 * Immutable DictData built from a code and a name; the third constructor argument is accepted but
 * not stored.
 */
package cn.com.selmelin.android.widget.dict;

/**
 * 简单字典项，备注不用
 */
public class SimpleDictData implements DictData {
    private final String code;
    private final String name;

    public SimpleDictData(String code, String name, String note) {
        this.code = code;
        this.name = name;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }
}
