// Stand-in for RichFaces 3's TreeNodeImpl: the TreeNode members this project calls.
package org.richfaces.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tree node keeping its children in the order they were added; a node without children is a leaf.
 */
public class TreeNodeImpl<T> implements TreeNode<T> {
    private static final long serialVersionUID = 1L;

    private T data;
    private TreeNode<T> parent;
    private Map<Object, TreeNode<T>> children = new LinkedHashMap<Object, TreeNode<T>>();

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public TreeNode<T> getParent() {
        return parent;
    }

    public void setParent(TreeNode<T> parent) {
        this.parent = parent;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public Iterator<Map.Entry<Object, TreeNode<T>>> getChildren() {
        return children.entrySet().iterator();
    }

    public TreeNode<T> getChild(Object key) {
        return children.get(key);
    }

    public void addChild(Object key, TreeNode<T> child) {
        children.put(key, child);
        child.setParent(this);
    }

    /**
     * The tree as a page shows it: each child's key, followed by its own children in braces.
     */
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<Object, TreeNode<T>> child : children.entrySet()) {
            text.append(text.length() == 1 ? "" : ", ").append(child.getKey());
            if (!child.getValue().isLeaf()) {
                text.append(' ').append(child.getValue());
            }
        }
        return text.append('}').toString();
    }
}
