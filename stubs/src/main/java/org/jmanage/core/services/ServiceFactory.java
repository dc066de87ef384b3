/*
 * Stand-in for jManage's org.jmanage.core.services.ServiceFactory (a modified jManage that no
 * registry serves): only the members the PMM code calls.
 */
package org.jmanage.core.services;

public class ServiceFactory {
	public static final int MODE_LOCAL = 0;

	private static MBeanService mbeanService;

	public static synchronized void init(int mode) {
		if (mbeanService == null) {
			mbeanService = new MBeanServiceImpl();
		}
	}

	public static MBeanService getMBeanService() {
		return mbeanService;
	}
}
