/*
 * Builds a jManage server connection to an SAP server. It fills JNDI properties from the
 * application config's URL, username and password, opens an MBeanServerConnection through the SAP
 * JMX connector factory, and wraps it in SAPServerConnection. Any failure while connecting is
 * rethrown as ConnectionFailedException.
 */
package com.zentera.pmm.jmxpm.jmanage.modules.sap;

import com.sap.jmx.remote.JmxConnectionFactory;

import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.naming.Context;

import org.jmanage.core.config.ApplicationConfig;
import org.jmanage.core.management.ConnectionFailedException;
import org.jmanage.core.management.ServerConnection;
import org.jmanage.core.management.ServerConnectionFactory;

public class SAPServerConnectionFactory implements ServerConnectionFactory {

	  public ServerConnection getServerConnection(ApplicationConfig appConfig) throws ConnectionFailedException {
	        Properties props = new Properties();
	                
	        props.setProperty(Context.INITIAL_CONTEXT_FACTORY, 	"com.sap.engine.services.jndi.InitialContextFactoryImpl");
	        // Properties.setProperty rejects null values, so a config with no URL, username or
	        // password throws NullPointerException here, before the try block.
	        props.setProperty(Context.PROVIDER_URL, 			appConfig.getURL());
	        props.setProperty(Context.SECURITY_PRINCIPAL, 		appConfig.getUsername());
	        props.setProperty(Context.SECURITY_CREDENTIALS, 	appConfig.getPassword());
	       
	        try {
	        	
				MBeanServerConnection mbsc = JmxConnectionFactory.getMBeanServerConnection("service:jmx:com.sap.engine.services.jmx.connector.p4:", props);
				
				return new SAPServerConnection(mbsc);
				
			} catch (Exception e) {
				// Catching Exception sends both checked and runtime connector errors to callers as
				// ConnectionFailedException, with the cause kept.
				throw new ConnectionFailedException(e);
			}
	    }
}
