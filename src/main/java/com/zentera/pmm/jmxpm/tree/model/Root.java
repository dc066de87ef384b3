/*
 * Root model node: passes null to Node, prints as Root, and compares equal to any node.
 */
package com.zentera.pmm.jmxpm.tree.model;

public class Root extends Node {
	public Root(){
		super(null);
	}

	@Override
	public String toString() {
		
		return "Root";
	}
	
	@Override
	public int compareTo(Node o) {
		return 0;
	}
}
