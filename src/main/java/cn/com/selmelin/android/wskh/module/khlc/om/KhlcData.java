/*
 * Customer details shared across the steps through the activity's khlcData. Every field starts as
 * an empty string, so a read never sees null unless null was assigned.
 */
package cn.com.selmelin.android.wskh.module.khlc.om;

/**
 * 开户流程中的客户信息
 */
public class KhlcData {
    public String sjh = "";
    // 证件照片识别结果
    public String khxm = "";
    public String zjbh = "";
    public String zjdz = "";
    public String zjyxq = "";
    public String yzbm = "";
    public String zjfzjg = "";
    public String mzdm = "";
    // 基本信息保存后设置
    public String xb = "";
    public String csrq = "";
    public String xl = "";
    // 证书序列号与主题
    public String SN = "";
    public String DN = "";
}
