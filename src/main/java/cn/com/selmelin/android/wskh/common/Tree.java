/*
 * Holds the province list of a three-level tree and flattens its third level into one list of
 * branch nodes.
 */
package cn.com.selmelin.android.wskh.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 营业部树：省份 -> 城市 -> 营业部
 */
public class Tree {
    private final List<TreeNode> provinces;

    public Tree(List<TreeNode> provinces) {
        this.provinces = provinces;
    }

    public List<TreeNode> getProvinces() {
        return provinces;
    }

    /** 全部营业部 */
    public List<TreeNode> getYybList() {
        // Walks exactly two levels down and keeps province and city order; a new list is built on
        // each call, and nodes below the third level are left out.
        List<TreeNode> list = new ArrayList<>();
        for (TreeNode p : provinces) {
            for (TreeNode c : p.getChildren()) {
                list.addAll(c.getChildren());
            }
        }
        return list;
    }
}
