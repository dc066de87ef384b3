/*
 * Adapts a tree of Node objects under a fixed Root to Swing's TreeModel so a JTree can show it.
 * Child queries delegate to Node, and a leaf is any node with zero children. Registered listeners
 * are notified only by reload, which reports the whole structure as changed from the root.
 * valueForPathChanged ignores edits.
 */
package com.zentera.pmm.jmxpm.tree;

import com.zentera.pmm.jmxpm.tree.model.Node;
import com.zentera.pmm.jmxpm.tree.model.Root;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class JmxTreeModel implements TreeModel {

	private final Root root;
	public JmxTreeModel(Root root) {
		this.root = root;
	}

	List<TreeModelListener> listners = new ArrayList<TreeModelListener>();
	public void addTreeModelListener(TreeModelListener l) {
		listners.add(l);
	}

	public Object getChild(Object parent, int index) {
		if (parent instanceof Node) {
			final Node parentNode = (Node) parent;
			return parentNode.getChild(index);
		} else {
			// Any argument that is not a Node is rejected. A null parent fails earlier, with a
			// NullPointerException from getClass.
			throw new IllegalArgumentException("Cannot handle objects of type "
					+ parent.getClass().getName());
		}
	}

	public int getChildCount(Object parent) {
		if (parent instanceof Node) {
			final Node parentNode = (Node) parent;
			return parentNode.getChildCount();
		} else {
			throw new IllegalArgumentException("Cannot handle objects of type "
					+ parent.getClass().getName());
		}
	}

	public int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof Node && child instanceof Node) {
			final Node parentNode = (Node) parent;
			final Node childNode = (Node) child;
			return parentNode.getIndexOfChild(childNode);
		} else {
			throw new IllegalArgumentException("Cannot handle objects of type "
					+ parent.getClass().getName());
		}
	}

	public Object getRoot() {
		return root;
	}

	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}

	public void removeTreeModelListener(TreeModelListener l) {
		listners.remove(l);
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	public void reload() {
		for (TreeModelListener l : listners) {
			// Each listener gets a new event rooted at the tree root, so views re-read the whole
			// tree after the Nodes change.
			l.treeStructureChanged(new TreeModelEvent(root, new TreePath(root)));
		}
	}

}
