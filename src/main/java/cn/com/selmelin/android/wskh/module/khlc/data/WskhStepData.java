/*
 * Server access for the flow: initialization data, step saving and dictionaries. It also provides
 * params, which the data classes here use to turn alternating names and values into request
 * parameters.
 */
package cn.com.selmelin.android.wskh.module.khlc.data;

import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.widget.dict.DictData;
import cn.com.selmelin.android.widget.dict.SimpleDictData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开户步骤数据：初始化数据、步骤保存、数据字典
 */
public class WskhStepData {

    /**
     * 按名称、值依次组成请求参数
     */
    static RequestParams params(String... nameValues) {
        RequestParams params = new RequestParams();
        // Expects an even number of arguments; for example, ("a", "1", "b", "2") gives two
        // parameters.
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], nameValues[i + 1]);
        }
        return params;
    }

    /**
     * 取手机号对应的开户初始化数据，成功时在initData中
     */
    public static JSONObject getInitData(String sjh) {
        return EasyHttpEngine.request("/wskh/init", params("sjh", sjh)).getJson();
    }

    public static JSONObject saveStepData(String stepName, JSONObject formJson, String sjh) {
        return EasyHttpEngine.request("/wskh/step",
                params("sjh", sjh, "stepName", stepName, "formJson", formJson.toString())).getJson();
    }

    /**
     * 取数据字典：初始化数据中没有时按名称从服务器取
     */
    public static void getDict(String name, List<DictData> list, JSONArray array) throws JSONException {
        // The initialization data may already hold the dictionary. Only when the array is null is
        // it fetched by name from the server's dict array.
        if (array == null) {
            array = EasyHttpEngine.get("/wskh/dict", params("name", name), true).getJson().getJSONArray("dict");
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject dict = array.getJSONObject(i);
            // Every entry must have code and name; getString throws JSONException otherwise.
            list.add(new SimpleDictData(dict.getString("code"), dict.getString("name"), ""));
        }
    }
}
