/*
 * Supplies the options for a DictEditText3. A subclass fills the given list on a worker thread and
 * returns true only when loading succeeded.
 */
package cn.com.selmelin.android.wskh.common.dict;

import android.content.Context;

import cn.com.selmelin.android.widget.dict.DictData;

import java.util.List;
import java.util.Map;

/**
 * DictEditText3 的选项来源，setDataList 在工作线程中调用（可以访问网络）
 */
public abstract class DataAdapter3 {

    public DataAdapter3(Context context) {
    }

    /** 把选项填入 list，成功返回 true */
    public abstract boolean setDataList(List<DictData> list, Map<String, Object> dataExtParams);
}
