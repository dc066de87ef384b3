/*
 * Holds shared constants: the numeric return codes that the providers' init and refresh give back,
 * the names of supported server types, keys for connection settings, and fixed names, paths and
 * patterns.
 */
package com.zentera.pmm.jmxpm;

public interface JMXPMConstants {
	public interface ReturnCodes {
		/**
		 * Zero means success; on failure the database providers return 2, 3 or 6 and the HTTP
		 * provider returns 6.
		 */
		int OK 								= 0;
		int SERVER_NOT_SUPPORTED 			= 1;
		int REQUIRED_LIBRARY_NOT_FOUND 		= 2;
		int CANNOT_ESTABLISH_CONNECTION 	= 3;
		int REQUIRED_INI_FILE_NOT_FOUND 	= 4;
		int REQUIRED_SETTINGS_NOT_AVAILABLE = 5;
		int UNKNOWN_ERROR 					= 6;
		int NO_OBJECTS_COUNTERS_FOUND 		= 7;
		int TREE_DISPLAYED 					= 8;
	}
	
	public interface ServersSupported {
		String JBOSS 			= "JBoss";
		String WEBSPHERE 		= "WebSphere";
		String TOMCAT	 		= "Tomcat";
		String GERONIMO 		= "Geronimo";
		String WEBLOGIC 		= "WebLogic";
		String JSR160_LIVECYCLE = "LiveCycle";
		String SAP 				= "SAP";
	}
	
	public interface ConnectionString {
		String DELIMETER		= ";";
		String SERVERTYPE		= "servertype";
		String HOST				= "host";
		String PORT				= "port";
		String LOGIN			= "login";
		String PASSWORD			= "password";
		String JNDI_PATH		= "jndi-path";
		String FILTER_FILENAME	= "filter-filename";
		String JMX_SERVICE_URL	= "jmx-service-url";
	}
	
	String TESTVIEW_INSTALL_DIR 					= "testview-install-dir";
	String PMM_EXTENSIONS_DIR 						= "pmm-extensions-dir";
	String FILTER_SETTINGS_PREFIX 					= "JMX-";
	String FILTER_SETTINGS_SUFFIX 					= "-FilterSettings.ini";
	
	/**
	 * Relative path fragment with backslash separators.
	 */
	String JMANAGE_ROOT_PATH 						= "\\jars\\PMJMX\\jmanage.root.dir"; 
	String WEBSPHERE_SSL_CONFIG_NAME_PREFIX			= "websphere6.1-";
	String WEBSPHERE_SSL_CONFIG_URL					= "sslConfigUrl";
	
	/**
	 * Carriage return followed by line feed.
	 */
	String CR										= "\r\n"; 

	String NOT_AVAILABLE_MBEAN						= "Z:Z=You-Will-Never-Find-Such-MBean";
	/**
	 * JMX ObjectName pattern that matches every MBean in every domain.
	 */
	String FIND_ALL_MBEANS							= "*:*";
	String SERVERTYPE_JSR160						= "JSR-160 Enabled Server";

}
