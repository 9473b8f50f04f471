/*
 * Builds the province, city and branch tree used for branch selection. Also wraps two server
 * calls: the identity check and the recognition result for the uploaded ID photos.
 */
package cn.com.selmelin.android.wskh.module.khlc.data;

import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.common.Tree;
import cn.com.selmelin.android.wskh.common.TreeNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 基本信息数据
 */
public class WskhJbxxData {

    /**
     * 省份、城市、营业部组成的营业部树
     */
    public static Tree getTree(JSONArray provinceArr, JSONArray cityArr, JSONArray yybArr) {
        // Levels are built top-down so that each child can find its parent: cities attach to
        // provinces, and branches to cities, through their pid.
        Map<Integer, TreeNode> provinces = addNodes(provinceArr, null);
        addNodes(yybArr, addNodes(cityArr, provinces));
        return new Tree(new ArrayList<>(provinces.values()));
    }

    /**
     * 按id建节点，并加到pid所指的上级节点下
     */
    private static Map<Integer, TreeNode> addNodes(JSONArray arr, Map<Integer, TreeNode> parents) {
        // LinkedHashMap keeps the server order for the dialog lists. A repeated id replaces the
        // map entry, but both nodes stay under their parents.
        Map<Integer, TreeNode> nodes = new LinkedHashMap<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            TreeNode node = new TreeNode(obj.optInt("id"), obj.optString("name"));
            nodes.put(node.getYybID(), node);
            if (parents != null) {
                // Every pid must name a node from the level above.
                parents.get(obj.optInt("pid")).getChildren().add(node);
            }
        }
        return nodes;
    }

    /**
     * 服务器身份核查
     */
    public static JSONObject checkSf(String zjlb, String zjbh, String yyb) {
        return EasyHttpEngine.request("/wskh/checkSf",
                WskhStepData.params("zjlb", zjlb, "zjbh", zjbh, "yyb", yyb)).getJson();
    }

    /**
     * 服务器对证件照片的识别结果
     */
    public static JSONObject getOcrData(String sjh) {
        return EasyHttpEngine.request("/wskh/ocr", WskhStepData.params("sjh", sjh)).getJson();
    }
}
