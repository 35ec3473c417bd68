// Stand-in for RichFaces 3's TreeNode: only the members this project calls.
package org.richfaces.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/**
 * A node of a tree shown by a tree component: its data and its children by key.
 */
public interface TreeNode<T> extends Serializable {

    T getData();

    void setData(T data);

    TreeNode<T> getParent();

    void setParent(TreeNode<T> parent);

    /**
     * @return true if the node has no children to show
     */
    boolean isLeaf();

    /**
     * @return the children with their keys, in the order they were added
     */
    Iterator<Map.Entry<Object, TreeNode<T>>> getChildren();

    TreeNode<T> getChild(Object key);

    /**
     * Adds the child under the key, replacing any child the key had.
     */
    void addChild(Object key, TreeNode<T> child);
}
