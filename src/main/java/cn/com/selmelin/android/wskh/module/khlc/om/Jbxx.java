/*
 * Holds the basic-information form. Each ViewField-annotated field is bound to an input view id
 * and carries a label. Fields without the annotation are not tied to any view and hold values set
 * elsewhere.
 */
package cn.com.selmelin.android.wskh.module.khlc.om;

import cn.com.selmelin.android.tools.dataprocess.lang.ViewField;
import cn.com.selmelin.android.wskh.R;

/**
 * 基本信息，字段名即保存的数据名
 */
public class Jbxx {
    @ViewField(value = R.id.et_khxm, label = "姓名")
    public String KHXM;
    @ViewField(value = R.id.et_zjbh, label = "证件号码")
    public String ZJBH;
    @ViewField(value = R.id.et_zjyxq, label = "证件有效期")
    public String ZJYXQ;
    @ViewField(value = R.id.et_zjdz, label = "证件地址")
    public String ZJDZ;
    @ViewField(value = R.id.et_yzbm, label = "邮政编码")
    public String YZBM;
    @ViewField(value = R.id.et_txdz, label = "通信地址")
    public String TXDZ;
    @ViewField(value = R.id.et_sjsyr, label = "实际受益人")
    public String SJSYR;
    @ViewField(value = R.id.et_sjkzr, label = "实际控制人")
    public String SJKZR;
    @ViewField(value = R.id.et_zy, label = "职业")
    public String ZYDM;
    @ViewField(value = R.id.et_cshy, label = "从事行业")
    public String CSHY;
    @ViewField(value = R.id.et_zw, label = "职务")
    public String ZW;
    @ViewField(value = R.id.et_xl, label = "学历")
    public String XLDM;
    @ViewField(value = R.id.et_blcxjl, label = "不良诚信记录")
    public String BLCXJL;
    /**
     * Unlike BLCXJL above it, this field is not bound to a view.
     */
    public String BLCXJLNAME;
    @ViewField(value = R.id.et_sssm, label = "税收声明")
    public String SSSM;
    @ViewField(value = R.id.et_yjllrsj, label = "应急联络人手机")
    public String YJLLRSJ;
    /**
     * This is the only field whose ViewField sets empty to true.
     */
    @ViewField(value = R.id.et_yxrybh, label = "营销人员编号", empty = true)
    public String YXRYBH;
    public String XB;
    public String ZJFZJG;
    public String CSRQ;
    public String MZDM;
    public String YYB;
    /** 证件类别：0 居民身份证 */
    public String ZJLB = "0";
}
