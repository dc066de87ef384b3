/*
 * Stand-in for jManage's org.jmanage.core.services.ServiceContext (a modified jManage that no
 * registry serves): only the members the PMM code calls.
 */
package org.jmanage.core.services;

import java.util.Map;

import org.jmanage.core.auth.User;

public interface ServiceContext {

	void setAppServerType(String appServerType);

	void setModuleConfiguration(Map<String, String> moduleConfiguration);

	void setUser(User user);
}
