/*
 * ServiceContext that holds no state: every getter returns null and every setter, including
 * _setUser, ignores its argument, so nothing set on it can be read back.
 */
package com.zentera.pmm.jmxpm.tree.mock;

import java.util.Map;

import org.jmanage.core.auth.User;
import org.jmanage.core.config.ApplicationConfig;
import org.jmanage.core.management.ObjectName;
import org.jmanage.core.management.ServerConnection;
import org.jmanage.core.services.ServiceContext;

public class ServiceContextMock implements ServiceContext {

	@Override
	public void _setUser(User user) {
	}

	@Override
	public String getAppServerType() {
		return null;
	}

	@Override
	public ApplicationConfig getApplicationConfig() {
		return null;
	}

	@Override
	public Map<String, String> getModuleConfiguration() {
		return null;
	}

	@Override
	public ObjectName getObjectName() {
		return null;
	}

	@Override
	public ServerConnection getServerConnection() {
		return null;
	}

	@Override
	public ServerConnection getServerConnection(ServiceContext context) {
		// The context argument is ignored; this overload returns null just like the no-argument
		// one.
		return null;
	}

	@Override
	public User getUser() {
		return null;
	}

	@Override
	public void setAppServerType(String appServerType) {
	}

	@Override
	public void setModuleConfiguration(Map<String, String> moduleConfiguration) {
	}

	/**
	 * A user passed here is dropped, so getUser still returns null afterwards.
	 */
	@Override
	public void setUser(User user) {
	}

}
