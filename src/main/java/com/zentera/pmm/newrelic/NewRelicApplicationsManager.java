/*
 * Reads application names, metric names and metric values from the New Relic REST API through
 * NewRelicConnector and parses the JSON replies with Jackson. getApplicationsList must run first:
 * it fills the applications field, which getMetrics and getMetricsData use to turn an application
 * name into its numeric id, and both throw while it is null. Each endpoint URI is an optional
 * override; when unset, it is built at call time from the root URL, so a later root change still
 * affects it. Results are returned as plain string arrays: names, or "name=value" pairs.
 */
package com.zentera.pmm.newrelic;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zentera.pmm.core.PmmException;
import com.zentera.pmm.jmxpm.NativeLogger;
import com.zentera.pmm.newrelic.objects.application.Application;
import com.zentera.pmm.newrelic.objects.application.NewRelicApplications;
import com.zentera.pmm.newrelic.objects.metricdata.Metric_;
import com.zentera.pmm.newrelic.objects.metricdata.NewRelicMetricData;
import com.zentera.pmm.newrelic.objects.metrics.Metric;
import com.zentera.pmm.newrelic.objects.metrics.NewRelicMetrics;
import com.zentera.pmm.newrelic.utils.NewRelicConnector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class NewRelicApplicationsManager {
	

	/**
	 * The last parsed application list. It is null until a parse succeeds and is cleared at the
	 * start of every initApplications call.
	 */
	private NewRelicApplications applications = null;
	private boolean initialized = false;
	private String NewRelicAPIKey = null;
	private String newRelicRootUrl = null;
	/**
	 * This and the next two URI fields mean "use the default built from the root URL" while they
	 * are null.
	 */
	private String NewRelicApplicationListURI = null;
	private String NewRelicMetricsNamesURI = null;
	private String NewRelicMetricsDataURI = null;

	protected NativeLogger logger = NativeLogger.getLogger();

	public NewRelicApplicationsManager(String NewRelicAPIKey) {
		this.NewRelicAPIKey = NewRelicAPIKey;
		// Default
		this.newRelicRootUrl = "https://api.newrelic.com/v2/";
	}

	/*
	 * Applications Initialization
	 */

	/**
	 * Returns false, with no applications kept, when the answer does not parse or holds no
	 * application list.
	 */
	public boolean initApplications(String countersJson) {
		// A new ObjectMapper is built per call; nothing is shared between parses.
		ObjectMapper mapper = new ObjectMapper();
		// Clearing first keeps a failed parse from leaving the previous list in place.
		applications = null;
		try {
			applications = mapper.readValue(countersJson,
					NewRelicApplications.class);
		} catch (JsonParseException e) {
			// Parse errors are printed rather than thrown; the caller learns of them only through
			// the false result.
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Valid JSON that lacks the application list maps to an object with a null list; treating
		// it as failure keeps later loops from meeting a null list.
		if (applications != null && applications.getApplications() == null) {
			applications = null;
		}

		return applications != null;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
	
	
	public String getNewRelicApplicationListURI() {
		// With no override, the result is the current root plus "applications.json", so
		// setNewRelicRootUrl must add the trailing slash for the join to work.
		if (NewRelicApplicationListURI == null)
			return this.newRelicRootUrl + "applications.json";
		return NewRelicApplicationListURI;
	}

	public void setNewRelicApplicationListURI(
			String newRelicApplicationListURI) {
		this.NewRelicApplicationListURI = newRelicApplicationListURI;
	}
	


	public String getNewRelicAPIKey() {
		return NewRelicAPIKey;
	}

	/*
	 * Metrics Initialization
	 */

	public String getNewRelicMetricsNamesURI() {
		// The default keeps a literal xxxxxxxx segment where the application id would go; it is
		// passed to NewRelicConnector unchanged, together with the id.
		if (NewRelicMetricsNamesURI == null)
			return this.newRelicRootUrl
					+ "applications/xxxxxxxx/metrics.json";
		return NewRelicMetricsNamesURI;
	}

	public void setNewRelicMetricsNamesURI(String newRelicMetricsNamesURI) {
		this.NewRelicMetricsNamesURI = newRelicMetricsNamesURI;
	}

	/**
	 * Unlike initMetricsData, parse failures return null instead of throwing; getMetrics turns
	 * that null into a PmmException.
	 */
	public NewRelicMetrics initMetrics(String countersJson) {
		ObjectMapper mapper = new ObjectMapper();
		NewRelicMetrics metrics = null;
		try {
			metrics = mapper.readValue(countersJson, NewRelicMetrics.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return metrics;
	}
	
	/**
	 * Jackson exceptions propagate to the caller; NewRelicPmmProvider wraps each of them into a
	 * PmmException.
	 */
	public NewRelicMetricData initMetricsData(String countersJson) throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(countersJson, NewRelicMetricData.class);
	}
	
	public String getNewRelicMetricsDataURI() {
		if (NewRelicMetricsDataURI == null)
			return this.newRelicRootUrl
					+ "applications/xxxxxxxx/metrics/data.json";
		return NewRelicMetricsDataURI;
	}	

	public void setNewRelicMetricsDataURI(String newRelicMetricsDataURI) {
		NewRelicMetricsDataURI = newRelicMetricsDataURI;
	}

	public String getNewRelicRootUrl() {
		return newRelicRootUrl;
	}

	public void setNewRelicRootUrl(String newRelicRootUrl) {
		this.newRelicRootUrl = newRelicRootUrl;
		// Adds a missing trailing slash so that relative paths can be appended: "host/v2" becomes
		// "host/v2/", while "host/v2/" and "" stay as they are.
		if (newRelicRootUrl.length() > 0
				&& newRelicRootUrl.lastIndexOf('/') < newRelicRootUrl.length() - 1)
			this.newRelicRootUrl = newRelicRootUrl + "/";
	}

	/*
	 * Main API
	 */

	public String[] getApplicationsList( ) throws Throwable {
		
		// Every call fetches and parses again, replacing the cached list used by the name lookups.
		String res = NewRelicConnector.getApplicationsList(getNewRelicApplicationListURI(), getNewRelicAPIKey());
		// The boolean result is ignored because the null check below catches both a failed parse
		// and a missing list.
		initApplications(res);

		if (applications == null) {
			logger.error("NewRelic applications are Not initialized", null, true);
			throw new PmmException("applications are Not initialized");
		}
		
		// Names keep the response order, and duplicate names are kept, so the first of them wins
		// in the later lookups.
		String[] applicationsArray = new String[applications.getApplications().size()];
		for (int i = 0; i < applications.getApplications().size(); i++) {
			
			Application app = applications.getApplications().get(i);
			applicationsArray[i] = new String( app.getName());
		}

		return applicationsArray;
		
	}

	public String[] getMetrics(String applicationName) throws Exception {
		
		if (applications == null) {
			throw new PmmException("applications Not initialized");
		}

		String appIdStr = null;
		// The lookup is an exact, case-sensitive name match, and the first match wins.
		for (Application app : applications.getApplications()) {
			if (app.getName().equals(applicationName)) {
				Integer appId = app.getId();
				appIdStr = appId.toString();
				break;
			}
		}
		
		// An application name not found in the cached list ends here, before any metrics request
		// is made.
		if (appIdStr == null) {
			throw new PmmException("appIdStr is empty");
		}



		String res = NewRelicConnector.getMetricsList(getNewRelicMetricsNamesURI(), getNewRelicAPIKey(), appIdStr);
		NewRelicMetrics metrics = initMetrics(res);

		// Null here means the metrics JSON did not parse, because initMetrics swallows that error.
		if (metrics == null) {
			throw new PmmException("Metrics are empty");
			}
		
		ArrayList<String> metricsArrayList = new ArrayList<String>();
		for (Metric metric : metrics.getMetrics()) {
			
			String metricName = metric.getName();
			
			// Of the bound stapler metrics, only the wildcard ones are kept
			if (metricName.indexOf("/$stapler/bound/") > 0) {
				if (metricName.indexOf("/$stapler/bound/*/") > 0) {
					metricsArrayList.add(metricName);
				}
			} else {
				metricsArrayList.add(metricName);
			}
			
			
		}

		return metricsArrayList.toArray(new String[metricsArrayList.size()]);

	}
	
	/**
	 * Returns one "name=value" entry per metric in the response that has a usable value, so the
	 * result can be shorter than uiCounterNames and follows the response order.
	 */
	public String[] getMetricsData(String applicationName,  String[] uiCounterNames) throws Exception {
		
		if (applications == null) {
			logger.warn("getMetricsData, applications object is null");
			throw new PmmException("Application object is null");
		}

		String appIdStr = null;
		for (Application app : applications.getApplications()) {
			logger.debug("app.getName(): " + app.getName());
			if (app.getName().equals(applicationName)) {
				Integer appId = app.getId();
				appIdStr = appId.toString();
				break;
			}
			
		}
		
		if (appIdStr == null) {
			logger.warn("getMetricsData, appIdStr object is null");
			throw new PmmException("appIdStr object is null");
		}
		
		logger.debug("getMetricsData, applicationName: " + applicationName + " appIdStr: " + appIdStr +" uiCounterNames.length: " +uiCounterNames.length);
		
		ArrayList<String> metricsDataArrayList = new ArrayList<String>();
		// All requested names go out in one request for the resolved application id.
		String res = NewRelicConnector.getMetricsDataList(getNewRelicMetricsDataURI(), getNewRelicAPIKey(), appIdStr, uiCounterNames);
		logger.debug(" res: " + res);

		NewRelicMetricData metricsData = initMetricsData(res);	
		for (Metric_ metricDataObject : metricsData.getMetricData().getMetrics()) {
			
			String metricData = metricDataObject.getName() + "=";
			// Only the first timeslice is read; an empty timeslice list makes get(0) throw, which
			// ends the whole call.
			HashMap values= metricDataObject.getTimeslices().get(0).getValues();
			// average_value is preferred, and value is used when average_value is absent.
			Object value =  values.get("average_value");
			if (value == null)
				value = values.get("value");
			
			if (value == null) {
				logger.debug("getMetricsData, " + metricData + " object is null, skipping this statistic");
				continue;
			}
			
			// String values are dropped, so every entry returned carries a non-string value such
			// as a number.
			if (value instanceof java.lang.String) {
				logger.debug("getMetricsData, " + metricData + " object is of type String, skipping this statistic");
				continue;
			}
			
		
			
			// For example, name "CPU/User Time" with value 1.5 gives "CPU/User Time=1.5".
			metricData += value;
			logger.debug("metricData: " + metricData);
			

			metricsDataArrayList.add(metricData);

		}

		return metricsDataArrayList.toArray(new String[metricsDataArrayList.size()]);

	}
	
	/**
	 * Runs the calls against the live API in sequence: first through the public methods, which
	 * look up the application by name, then through NewRelicConnector and the parse methods
	 * directly.
	 */
	public static void main(String[] args) throws Throwable {
		
		NewRelicApplicationsManager appM1 = new NewRelicApplicationsManager("YOUR_NEWRELIC_API_KEY");
		String appDataId = "YOUR_APPLICATION_ID";
		//  Test all Manager Functionalities
		// Get Application List
		appM1.getApplicationsList();
		// Get metrics data
		appM1.getMetricsData("My Application", new String[] { "Agent/MetricsReported/count", "Ajax/CallbackTime", "Apdex", "AgentCheck/CircuitBreaker/tripped/all", "AgentCheck/CircuitBreaker/tripped/all", "Agent/MetricsReported/count", "CPU/User Time" });
	
		NewRelicApplicationsManager appM = new NewRelicApplicationsManager("YOUR_NEWRELIC_API_KEY");

		// Get Application List
		String res = NewRelicConnector.getApplicationsList(appM.getNewRelicApplicationListURI(), appM.getNewRelicAPIKey());
		appM.initApplications(res);

		// This path passes the application id directly, skipping the name lookup that getMetrics
		// needs.
		res = NewRelicConnector.getMetricsList(appM.getNewRelicMetricsNamesURI(), appM.getNewRelicAPIKey(), appDataId);
		appM.initMetrics(res);
		
		ArrayList<String> metricNames =  new ArrayList<String>();
		metricNames.add("Agent/MetricsReported/count");
		metricNames.add("Ajax/CallbackTime");
		metricNames.add("Apdex");
		metricNames.add("CPU/User Time");
		metricNames.add("Agent/MetricsReported/count");

		
		// This passes an ArrayList of names, whereas getMetricsData passes an array.
		res = NewRelicConnector.getMetricsDataList(appM.getNewRelicMetricsDataURI(), appM.getNewRelicAPIKey(), appDataId, metricNames);
		appM.initMetricsData(res);

	}
}
