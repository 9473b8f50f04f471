/*
 * Tree node with an int id, a name and a mutable child list; the same class serves every level,
 * and children are added by changing the list that getChildren returns.
 */
package cn.com.selmelin.android.wskh.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 省份、城市或营业部节点
 */
public class TreeNode {
    private final int id;
    private final String name;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** 节点ID（营业部节点即营业部ID） */
    public int getYybID() {
        // Returns the id for a node at any level, not only for branch nodes.
        return id;
    }

    public List<TreeNode> getChildren() {
        return children;
    }
}
