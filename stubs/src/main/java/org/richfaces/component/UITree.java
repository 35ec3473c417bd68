// Stand-in for RichFaces 3's UITree: only getTreeNode(), and the setter that sets the node being
// shown.
package org.richfaces.component;

import javax.faces.component.UIComponentBase;

import org.richfaces.model.TreeNode;

/**
 * A tree component; while a node is shown, getTreeNode() returns it.
 */
public class UITree extends UIComponentBase {
    public static final String COMPONENT_FAMILY = "org.richfaces.Tree";

    private TreeNode<?> treeNode;

    @Override
    public String getFamily() {
        return COMPONENT_FAMILY;
    }

    /**
     * @return the node being shown, or null
     */
    public TreeNode<?> getTreeNode() {
        return treeNode;
    }

    public void setTreeNode(TreeNode<?> treeNode) {
        this.treeNode = treeNode;
    }
}
