package cn.com.selmelin.android.wskh.common;

import org.json.JSONObject;

/**
 * 开户流程的全局参数
 */
public class Config {
    /** 初始化数据中的系统参数 */
    public static JSONObject systemParam = new JSONObject();
    /** 渠道营销营业部代码 */
    public static String yx_yyb = "";
    /** 是否启用证书签署 */
    public static boolean isCert = true;
}
