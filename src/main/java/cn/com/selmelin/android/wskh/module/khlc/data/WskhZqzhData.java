/*
 * Turns the customer's existing shareholder account numbers into dictionary options, and fetches
 * agreement text from the server.
 */
package cn.com.selmelin.android.wskh.module.khlc.data;

import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.widget.dict.DictData;
import cn.com.selmelin.android.widget.dict.SimpleDictData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 证券账户数据
 */
public class WskhZqzhData {

    /**
     * 客户已有的股东账户，kind为账户类别（1 A股，2 基金）
     */
    public static void getGdzhList(List<DictData> list, JSONArray array, String kind) {
        // A null array adds nothing. Each account number serves as both code and name, with kind
        // stored as the third value.
        for (int i = 0; array != null && i < array.length(); i++) {
            String gdzh = array.optString(i);
            list.add(new SimpleDictData(gdzh, gdzh, kind));
        }
    }

    /**
     * 协议内容XYNR
     */
    public static JSONObject getXynr(String id) {
        return EasyHttpEngine.request("/wskh/xy", WskhStepData.params("id", id)).getJson();
    }
}
