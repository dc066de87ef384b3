/*
 * Stand-in for jManage's org.jmanage.core.services.ServiceContextImpl (a modified jManage that no
 * registry serves). It keeps the settings and the JSR-160 connection that MBeanServiceImpl uses.
 */
package org.jmanage.core.services;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.jmanage.core.auth.User;

public class ServiceContextImpl implements ServiceContext {
	private String appServerType;
	private Map<String, String> moduleConfiguration = new HashMap<String, String>();
	private User user;
	private JMXConnector connector;

	public void setAppServerType(String appServerType) {
		this.appServerType = appServerType;
	}

	public void setModuleConfiguration(Map<String, String> moduleConfiguration) {
		this.moduleConfiguration = moduleConfiguration;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Connects once to the configured jmx-service-url, whatever the app server type, with
	 * login/password (or the user's) as credentials.
	 */
	synchronized MBeanServerConnection getConnection() {
		try {
			if (connector == null) {
				String login = moduleConfiguration.get("login");
				String password = moduleConfiguration.get("password");
				if (login == null && user != null) {
					login = user.getUsername();
					password = user.getPlaintextPassword();
				}
				Map<String, Object> env = new HashMap<String, Object>();
				if (login != null) {
					env.put(JMXConnector.CREDENTIALS, new String[] { login, password });
				}
				JMXServiceURL url = new JMXServiceURL(moduleConfiguration.get("jmx-service-url"));
				connector = JMXConnectorFactory.connect(url, env);
			}
			return connector.getMBeanServerConnection();
		} catch (Exception e) {
			throw new RuntimeException("Cannot connect to " + appServerType + " server at "
					+ moduleConfiguration.get("jmx-service-url") + ": " + e, e);
		}
	}
}
