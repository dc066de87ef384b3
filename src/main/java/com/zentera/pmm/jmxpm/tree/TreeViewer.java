/*
 * Builds a three-level tree of every MBean the service reports: domains, then each MBean's
 * key-property list, then each readable attribute with its type. It sorts the tree by name and
 * shows it in a modal dialog that blocks until closed. A map keeps one node per domain. An MBean
 * whose info cannot be read still appears, with no children.
 */
package com.zentera.pmm.jmxpm.tree;

import com.zentera.pmm.jmxpm.NativeLogger;
import com.zentera.pmm.jmxpm.tree.model.Node;
import com.zentera.pmm.jmxpm.tree.model.Root;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTree;

import org.jmanage.core.services.MBeanService;
import org.jmanage.core.services.ServiceContext;

/**
 * Shows the server's MBeans in a modal window: domains, then MBeans, then their readable
 * attributes.
 */
public class TreeViewer {
	private static NativeLogger logger = NativeLogger.getLogger();

	/**
	 * Opens the tree window and returns when it is closed.
	 */
	public static void showJMXTree(MBeanService mbeanService, ServiceContext context) {
		Root root = new Root();
		Map<String, Node> domains = new HashMap<String, Node>();
		// The pattern "*:*" matches every ObjectName in every domain.
		for (ObjectName name : mbeanService.queryNames(context, "*:*")) {
			Node domain = domains.get(name.getDomain());
			if (domain == null) {
				domain = new Node(root, name.getDomain());
				domains.put(name.getDomain(), domain);
			}
			Node mbean = new Node(domain, name.getKeyPropertyListString());
			try {
				for (MBeanAttributeInfo attr : mbeanService.getMBeanInfo2(context, name).getAttributes()) {
					if (attr.isReadable()) {
						new Node(mbean, attr.getName() + " (" + attr.getType() + ")");
					}
				}
			} catch (Exception e) {
				logger.warn("Cannot read attributes of " + name, e);
			}
		}
		// Sorting runs once, after all nodes exist, and orders every level by node name.
		root.sort();

		JTree tree = new JTree(new JmxTreeModel(root));
		JDialog dialog = new JDialog((JDialog) null, "JMX MBeans", true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.getContentPane().add(new JScrollPane(tree));
		dialog.setSize(600, 500);
		dialog.setLocationRelativeTo(null);
		// The dialog is modal, so this call blocks until the window is closed and disposed.
		dialog.setVisible(true);
	}
}
