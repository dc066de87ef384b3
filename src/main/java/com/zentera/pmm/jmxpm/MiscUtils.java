/*
 * Static helpers used while setting up the monitor. They check that a parsed connection string has
 * the required keys and turn an ini4j profile into a map from object name to ObjectBeanMap. They
 * also prune objects that have no counters, write an SSL client properties file, and check that
 * resources are on the system class path. The only shared state is the logger, which receives the
 * skip and not-found messages. removeEmptyObjects expects the same kind of map that parseIniFile
 * returns, with String keys and ObjectBeanMap values.
 */
package com.zentera.pmm.jmxpm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.ini4j.Ini;

/**  
 * 
 * Utilities class provides static functionality
 * 
 */
public class MiscUtils {

	/**
	 * Singleton from NativeLogger.getLogger. Its log method also goes to the native trace once the
	 * native library has been loaded.
	 */
	private static NativeLogger logger = NativeLogger.getLogger();
	
	/**  
	 *  check all required settings available
	 *  
	 *
	 * @param connectionMap
	 *            Map with all settings from connection string.
	 * @return boolean True - if minimal required settings available,
	 * false otherwise
	 */
		public static boolean checkMinimalRequiredSettings(Map<String, String> connectionMap) {
		// Five keys are required. Values are only checked for null, so "port=" parsed to an empty
		// string still counts as present, while a map lacking pmm-extensions-dir fails.
		String serverType = connectionMap.get("servertype");
		String testViewInstallDir = connectionMap.get("testview-install-dir");
		String pmmExtensionsDir = connectionMap.get("pmm-extensions-dir");
		String host = connectionMap.get("host");
		String port = connectionMap.get("port");

		if ((serverType != null) && (testViewInstallDir != null) && (pmmExtensionsDir != null) && (host != null)
				&& (port != null)) {
			return true;
		}
		return false;
	}
		
		/**  
		 *  remove empty objects
		 *  
		 *
		 * @param objectsMap all objects map
		 */
	public static void removeEmptyObjects(Map objectsMap) {
		// Entries are removed through the iterator, which is the supported way to delete from a
		// key set while looping over it without a ConcurrentModificationException.
		for (Iterator it = objectsMap.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			// Every value must be an ObjectBeanMap, or this cast throws ClassCastException.
			ObjectBeanMap obm = (ObjectBeanMap) objectsMap.get(key);
			Map counters = obm.getCounters();
			// An object whose counter map is empty is logged and dropped, for example one from an
			// ini section that held only Domain and Filter.
			if (counters.isEmpty()) {
				logger.log("Remove empty counter: " + obm);
				it.remove();
			}
		}

	}

	/**  
	 *  parse 'Ini' file
	 *  
	 *
	 * @param iniFile profile file
	 * @return objectMap - result map
	 */
	public static Map parseIniFile(Ini iniFile) {
		// Each section becomes one object keyed by the section name. A section [Heap] with
		// Domain=d, Filter=f and Used=u gives an object with request "d:f" and counters {Used=u}.
		Map objectsMap = new HashMap();
		// try to parse counters here
		for (Iterator i = iniFile.values().iterator(); i.hasNext();) {
			Ini.Section section = (Ini.Section) i.next();
			String domain = null;
			String filter = null;
			Map countersMap = new HashMap();
			for (Iterator optionsIterator = section.keySet().iterator(); optionsIterator.hasNext();) {
				String option = (String) optionsIterator.next();

				// Domain and Filter are matched case-sensitively, so any other option name,
				// including "domain", is taken as a counter.
				if (option.equals("Domain")) {
					domain = section.fetch(option);
				} else if (option.equals("Filter")) {
					filter = section.fetch(option);
				} else {
					// do not parse it to double
					if (countersMap.get(option) == null) {
						countersMap.put(option, section.fetch(option));
					} else {
						logger.log("Counter with name '" + option
								+ "' already exist. Counter UI-name must be uniqe. Skip it.");
					}
				}
			}
			// A section missing either Domain or Filter is skipped together with all its counters.
			// Sections with no counters are still added, and removeEmptyObjects prunes them later.
			if ((domain == null) || (filter == null)) {
				logger.log("Domain:Filter pair mandatory for each Object. Skipping " + "'"
						+ section.getName() + "' Object.");
			} else {
				// create Object/Bean
				ObjectBeanMap obm = new ObjectBeanMap();
				obm.setObjectUIName(section.getName());
				obm.setRequest(domain + ":" + filter);
				obm.setCounters(countersMap);

				// Object names are unique keys: a second section with the same name is logged, and
				// the first one is kept.
				if (objectsMap.get(section.getName()) == null) {
					objectsMap.put(section.getName(), obm);
				} else {
					logger.log("Object with name '" + section.getName()
							+ "' already exist. Object name must be uniqe. Skip it.");
				}
			}
		}

		return objectsMap;
	}

	/**
	 * Create temp file for ssl properties
	 * 
	 * @param keyStorePath
	 * @param keyStorePassword
	 * @param keyStoreType
	 * @param trustStorePath
	 * @param trustStorePassword
	 * @param trustStoreType
	 * @return File
	 * @throws IOException
	 */
	public static File createWebSphereTempFile(String keyStorePath, String keyStorePassword, String keyStoreType,
			String trustStorePath, String trustStorePassword, String trustStoreType) throws IOException {
		// With a null suffix, createTempFile uses ".tmp". The file is not deleted here, so the
		// caller owns it and must remove it.
		File tempFile = File.createTempFile("websphere6.1-", null);
		BufferedWriter out = new BufferedWriter(new FileWriter(tempFile));
		// Writes a fixed properties block with CRLF line endings; in properties syntax, lines
		// starting with '#' are comments.
		out.write("#-------------------------------------------------------------------------\r\n");
		out.write("# Global SSL Properties (applies to entire process)\r\n");
		out.write("#-------------------------------------------------------------------------\r\n");
		out.write("com.ibm.ssl.defaultAlias=DefaultSSLSettings\r\n");
		out.write("com.ibm.ssl.performURLHostNameVerification=false\r\n");
		out.write("com.ibm.ssl.validationEnabled=false\r\n");
		out.write("com.ibm.security.useFIPS=false\r\n");
		out.write("user.root=.\r\n");
		out.write("\r\n");
		out.write("#-------------------------------------------------------------------------\r\n");
		out.write("# Default Self-Signed Certificate Properties\r\n");
		out.write("# These properties are used to create a keystore when it does not exist with\r\n");
		out.write("# a self-signed certificate.  The properties com.ibm.ssl.keyStoreFileBased=true\r\n");
		out.write("# and com.ibm.ssl.trustStoreFileBased=true must be set to indicate a file-based\r\n");
		out.write("# keystore and truststore before they are created.\r\n");
		out.write("#-------------------------------------------------------------------------\r\n");
		out.write("com.ibm.ssl.defaultCertReqAlias=default\r\n");
		out.write("#com.ibm.ssl.defaultCertReqSubjectDN=cn=${hostname},o=IBM,c=US\r\n");
		out.write("#com.ibm.ssl.defaultCertReqSubjectDN=cn=qa-host.example,o=IBM,c=US\r\n");
		out.write("com.ibm.ssl.defaultCertReqDays=365\r\n");
		out.write("com.ibm.ssl.defaultCertReqKeySize=1024\r\n");
		out.write("\r\n");
		out.write("#-------------------------------------------------------------------------\r\n");
		out.write("# The following are sets of SSL configurations that can be specified for\r\n");
		out.write("# use by various protocols, components, and applications.\r\n");
		out.write("# Each new SSL configuration should begin with the com.ibm.ssl.alias property.\r\n");
		out.write("#-------------------------------------------------------------------------\r\n");
		out.write("\r\n");
		out.write("#-------------------------------------------------------------------------\r\n");
		out.write("# This SSL configuration is used for all client SSL connections, by default\r\n");
		out.write("#-------------------------------------------------------------------------\r\n");
		out.write("com.ibm.ssl.alias=DefaultSSLSettings\r\n");
		out.write("com.ibm.ssl.protocol=SSL_TLS\r\n");
		out.write("com.ibm.ssl.securityLevel=HIGH\r\n");
		out.write("com.ibm.ssl.trustManager=IbmX509\r\n");
		out.write("com.ibm.ssl.keyManager=IbmX509\r\n");
		out.write("com.ibm.ssl.contextProvider=IBMJSSE2\r\n");
		out.write("com.ibm.ssl.enableSignerExchangePrompt=true\r\n");
		out.write("#com.ibm.ssl.keyStoreClientAlias=default\r\n");
		out.write("#com.ibm.ssl.customTrustManagers=\r\n");
		out.write("#com.ibm.ssl.customKeyManager=\r\n");
		out.write("#com.ibm.ssl.dynamicSelectionInfo=\r\n");
		out.write("#com.ibm.ssl.enabledCipherSuites=\r\n");
		out.write("\r\n");
		out.write("# KeyStore information\r\n");
		out.write("com.ibm.ssl.keyStoreName=ClientDefaultKeyStore\r\n");
		// Each key store and trust store setting is written only when its argument is non-null; a
		// null argument leaves that property out of the file.
		if (keyStorePath != null) {
			out.write("com.ibm.ssl.keyStore=" + keyStorePath + "\r\n");
		}
		if (keyStorePassword != null) {
			out.write("com.ibm.ssl.keyStorePassword=" + keyStorePassword + "\r\n");
		}
		if (keyStoreType != null) {
			out.write("com.ibm.ssl.keyStoreType=" + keyStoreType + "\r\n");
		}
		out.write("com.ibm.ssl.keyStoreProvider=IBMJCE\r\n");
		out.write("com.ibm.ssl.keyStoreFileBased=true\r\n");
		out.write("\r\n");
		out.write("# TrustStore information\r\n");
		out.write("com.ibm.ssl.trustStoreName=ClientDefaultTrustStore\r\n");

		if (trustStorePath != null) {
			out.write("com.ibm.ssl.trustStore=" + trustStorePath + "\r\n");
		}
		if (trustStorePassword != null) {
			out.write("com.ibm.ssl.trustStorePassword=" + trustStorePassword + "\r\n");
		}
		if (trustStoreType != null) {
			out.write("com.ibm.ssl.trustStoreType=" + trustStoreType + "\r\n");
		}
		out.write("com.ibm.ssl.trustStoreProvider=IBMJCE\r\n");
		out.write("com.ibm.ssl.trustStoreFileBased=true\r\n");
		// Closing flushes the buffered writer, so the file contents are complete only after this
		// call.
		out.close();

		return tempFile;
	}

	/**
	 * Entries are looked up with ClassLoader.getResource, so they must be resource paths with '/'
	 * separators, not dotted class names. The first missing entry is logged and returns false
	 * without checking the rest. An empty array returns true.
	 */
	public static boolean checkPackagesClasses(String[] classes) {
		for (int i = 0; i < classes.length; i++) {
			String clazz = classes[i];
			logger.debug("Try to retrieve resource : " + clazz);
			URL result = ClassLoader.getSystemClassLoader().getResource(clazz);
			if (result == null) {
				logger.log("Resource not found : " + clazz);
				return false;
			} else {
				logger.debug("Resource found : " + clazz);
			}
		}
		return true;
	}
	

}
