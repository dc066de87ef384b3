package com.zentera.pmm.jmxpm.tree.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of the MBean tree: its children are kept in the order sort() gives them, by name.
 */
public class Node implements Comparable<Node> {
	private final String name;
	private final List<Node> children = new ArrayList<Node>();

	public Node(Node parent) {
		this(parent, null);
	}

	public Node(Node parent, String name) {
		this.name = name;
		// A null parent makes a root; otherwise the node adds itself to the parent's children at
		// once.
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public Node getChild(int index) {
		return children.get(index);
	}

	public int getChildCount() {
		return children.size();
	}

	public int getIndexOfChild(Node child) {
		return children.indexOf(child);
	}

	/**
	 * Sorts the children of this node and of every node below it.
	 */
	public void sort() {
		Collections.sort(children);
		for (Node child : children) {
			child.sort();
		}
	}

	@Override
	public String toString() {
		return name;
	}

	public int compareTo(Node o) {
		// Compares names, so every node being sorted needs a non-null name.
		return toString().compareTo(o.toString());
	}
}
