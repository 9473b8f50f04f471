/*
 * Leads the user through three chained list dialogs: the tree's provinces, then the chosen
 * province's children, then the chosen city's children. The final node is handed to the caller's
 * callback. Each step's callback opens the next dialog, so nothing reaches the caller until the
 * third choice is made.
 */
package cn.com.selmelin.android.wskh.common.dict;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.com.selmelin.android.wskh.common.Tree;
import cn.com.selmelin.android.wskh.common.TreeNode;

import java.util.List;

/**
 * 依次选择省份、城市、营业部，选中的营业部交给回调
 */
public class YybDialog {
    private final Context context;
    private final Tree tree;
    private final YybDialogCallBack callBack;

    public YybDialog(Context context, Tree tree, YybDialogCallBack callBack) {
        this.context = context;
        this.tree = tree;
        this.callBack = callBack;
    }

    public void show() {
        pick("选择省份", tree.getProvinces(), new YybDialogCallBack() {
            @Override
            public void setValue(TreeNode province) {
                pick("选择城市", province.getChildren(), new YybDialogCallBack() {
                    @Override
                    public void setValue(TreeNode city) {
                        pick("选择营业部", city.getChildren(), callBack);
                    }
                });
            }
        });
    }

    /**
     * The labels are built from the node names in list order, so a clicked index maps straight
     * back to the same node. An empty list gives a dialog with no items, and the chain stops
     * there.
     */
    private void pick(String title, final List<TreeNode> nodes, final YybDialogCallBack next) {
        String[] names = new String[nodes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = nodes.get(i).getName();
        }
        new AlertDialog.Builder(context).setTitle(title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        next.setValue(nodes.get(which));
                    }
                }).show();
    }

    public interface YybDialogCallBack {
        void setValue(TreeNode treeNode);
    }
}
