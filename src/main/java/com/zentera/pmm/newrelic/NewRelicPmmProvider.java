/*
 * Adapts NewRelicApplicationsManager to the IPmmProvider interface. Settings come from
 * connectionMap: "apikey" is required and "rooturl" is optional. Application names serve as host
 * objects, metric names serve as counters, and getMBeanValue returns "name=value" strings. init
 * must be called before the other methods, because it creates the manager they use and loads the
 * application list their name lookups need. Errors are handled differently in each method: init
 * returns an error code, getHostObjList rethrows, getCounters returns an empty array, and
 * getMBeanValue wraps every failure in a PmmException.
 */
package com.zentera.pmm.newrelic;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.zentera.pmm.core.IPmmProvider;
import com.zentera.pmm.core.PmmException;
import com.zentera.pmm.jmxpm.JMXPMConstants.ReturnCodes;
import com.zentera.pmm.jmxpm.NativeLogger;

import java.io.IOException;
import java.util.Map;

public class NewRelicPmmProvider implements IPmmProvider {


	protected NativeLogger logger = NativeLogger.getLogger();
	/**
	 * Only the lower-case keys "apikey" and "rooturl" are read, and map lookups are
	 * case-sensitive.
	 */
	protected Map<String, String> connectionMap;
	/**
	 * Null until init runs; every data method dereferences it.
	 */
	NewRelicApplicationsManager newRelicAppManager = null;
	
	public NewRelicPmmProvider(Map<String, String> connectionMap) {

		logger.log("NewRelicPmmProvider starting");
		this.connectionMap = connectionMap;
	}

	@Override
	public int init() {

		String apiKey = connectionMap.get("apikey");
		if (apiKey == null) {
			// A missing key throws, while a failed fetch below only returns an error code.
			throw new PmmException("ApiKey not provided");
		}
		logger.log("Init NewRelic with key");

		String rootUrl = connectionMap.get("rooturl");


		newRelicAppManager = new NewRelicApplicationsManager(apiKey);
		// Without a "rooturl" setting the manager keeps its default root URL.
		if (rootUrl != null) {
			newRelicAppManager.setNewRelicRootUrl(rootUrl);
		}
		
		try {
			// A failure here leaves the manager without an application list, so getCounters
			// returns an empty array and getMBeanValue throws until a later getHostObjList call
			// succeeds.
			newRelicAppManager.getApplicationsList();
			} catch (Throwable e) {
			logger.error("error in init", e);
			return ReturnCodes.UNKNOWN_ERROR;
			}		
		return ReturnCodes.OK;
	}

	@Override
	public String[] getHostObjList() throws Throwable {
		
		try {

			// Each call fetches the list again and replaces the manager's cached applications.
			return newRelicAppManager.getApplicationsList();

			} catch (Throwable e) {
			logger.error("error in getHostObjList", e);
			throw e;
			}
	}

	@Override
	public String[] getCounters(String applicationName) {
		String[] list;
		try {
			list = newRelicAppManager.getMetrics(applicationName);
		} catch (Exception e) {
			// Any error, including an unknown application name, becomes an empty array rather than
			// an exception.
			logger.error("Error in getting counters", e, true);
			list = new String[0];
		}

		return list;

	}

	@Override
	public String getExplanation(String objectUIName, String counterUIName) {
		// No explanation text is offered for any counter.
		return null;
	}

	@Override
	public int refresh() {
		// Nothing is reloaded; refresh only reports success.
		return ReturnCodes.OK;
	}

	@Override
	public String[] getMBeanValue(String applicationName, String[] uiCounterNames) {

		// An empty request returns null rather than an empty array.
		if (uiCounterNames.length == 0) {

			logger.debug("Getting NewRelic data for " + applicationName + " no counters were sent, skipping method");
			return null;
		}

		logger.debug("Getting NewRelic data for " + applicationName + " with counters: " + uiCounterNames.length);
		String[] list = null;
		
		try
		{
			
			list = newRelicAppManager.getMetricsData(applicationName, uiCounterNames);
	
		}catch(JsonParseException e){
				logger.error("JsonParseException in getMBeanValue(" + applicationName + ")", e, true);
				throw new PmmException("JsonParseException getting NewRelic values (" + applicationName + "): + " + e.toString(), e);
			} catch(JsonMappingException e){
				logger.error("JsonMappingException in getMBeanValue(" + applicationName + ")", e, true);
				throw new PmmException("JsonMappingException getting NewRelic values (" + applicationName + "): + " + e.toString(), e);
			}
			catch (IOException e){
				logger.error("IOException in getMBeanValue(" + applicationName + ")", e, true);
				throw new PmmException("IOException getting NewRelic values (" + applicationName + "): + " + e.toString(), e);
			}catch (Throwable t){
				logger.error("Error in getMBeanValue(" + applicationName + ")", t, true);
				throw new PmmException("Error getting NewRelic values (" + applicationName + "): + " + t.toString(), t);
			}
		
	
		return list;

	}



}
