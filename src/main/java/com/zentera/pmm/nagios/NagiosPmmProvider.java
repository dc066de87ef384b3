package com.zentera.pmm.nagios;

import com.zentera.pmm.core.IPmmProvider;
import com.zentera.pmm.jmxpm.JMXPMConstants.ReturnCodes;
import com.zentera.pmm.jmxpm.NativeLogger;

import java.util.Arrays;
import java.util.Map;

public class NagiosPmmProvider implements IPmmProvider {
	protected NativeLogger logger = NativeLogger.getLogger();
	
	protected Map<String, String> connectionMap;
	
	NagiosApplicationManager nagiosAppManager = null;

	public NagiosPmmProvider(Map<String, String> connectionMap) {
		logger.log("NagiosPmmProvider starting");
		this.connectionMap = connectionMap;
	}

	/**
	 * Returns 0 on success, 3 if the URL or credentials are missing, and 6 if creating the manager
	 * or checking the connection fails.
	 */
	@Override
	/*
	 * init should create (initiate) nagios App Manager according to given parameters (in connection map)
	 * returns 0 on success, 3 when parameters are missing, 6 when the connection fails
	 */
	public int init() {
		String nagiosUrl = connectionMap.get("url");
		if (nagiosUrl == null || nagiosUrl.isEmpty()){
			// The default URL is a template, so a missing "url" still produces a URL as long as
			// "host" is given.
			nagiosUrl = "http://{host}";
		}
		String host = connectionMap.get("host");
		// Without "host" the template stays unfilled; replaceAll treats "$" and "\" in the host as
		// replacement syntax.
		if (host != null) {
			nagiosUrl = nagiosUrl.replaceAll("\\{host\\}", host);
		}
		String nagiosUsername = connectionMap.get("username");
		String nagiosPassword = connectionMap.get("password");
		
	
		// A missing URL was replaced by the default above, which needs a host.
		if (nagiosUrl == null || nagiosUrl.isEmpty() || nagiosUrl.contains("{host}")) {
			logger.error("Nagios server URL was not provided", null, true);
			return ReturnCodes.CANNOT_ESTABLISH_CONNECTION;
		}
	
		// If we do not have username and password -> do not execute
		if (nagiosUsername == null || nagiosUsername.isEmpty()
	        || nagiosPassword == null || nagiosPassword.isEmpty()) {
			logger.error("Nagios credentials were not provided, user: " + nagiosUsername + " password: "
					+ (nagiosPassword == null || nagiosPassword.isEmpty() ? "<missing>" : "<provided>"), null, true);
			return ReturnCodes.CANNOT_ESTABLISH_CONNECTION;
		}
		
		// create the application manager with the provided parameters
		try {
			nagiosAppManager = new NagiosApplicationManager(nagiosUrl, nagiosUsername, nagiosPassword);
			nagiosAppManager.checkConnection();
		} catch (Throwable e) {
			logger.error("Error getting nagios statistics from " + nagiosUrl , e,true);
			return ReturnCodes.UNKNOWN_ERROR;
		}
		

		return ReturnCodes.OK;
	}

	@Override
	public String[] getHostObjList() {

		// Calling these before a successful init() means the manager is still null.
		return nagiosAppManager.getHostList();
	}

	@Override
	public String[] getCounters(String objectUIName) {
		return nagiosAppManager.getMetricsList(objectUIName);
	}

	@Override
	public String getExplanation(String objectname, String counterName) {
		// no relevant explanation
		return "";
	}

	@Override
	/*
	 * use nagios to get data for application name.
	 */
	public String[] getMBeanValue(String applicationName,
			String[] uiCounterNames) {
		logger.debug("Getting Nagios data for " + applicationName + " for "
				+ uiCounterNames.length + " counters");
		if (uiCounterNames.length == 0) {
			logger.warn("Getting Nagios data for " + applicationName
					+ " no counters were sent.");
		}
		String[] metricsData = nagiosAppManager.getMetricsData(applicationName,
				uiCounterNames);
		logger.debug(" Nagios data for " + applicationName + " for:  " + Arrays.toString(uiCounterNames) + ":: " + Arrays.toString(metricsData));
		return metricsData;
	}

	@Override
	/*
	 * refresh for Nagios does nothing at the moment
	 */
	public int refresh() {

		return ReturnCodes.OK;
	}

}
