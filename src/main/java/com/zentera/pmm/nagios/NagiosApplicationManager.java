/*
 * Queries a Nagios server's JSON CGI endpoints through a NagiosConnector and turns the responses
 * into host names, metric names and metric values. URIs are built by appending fixed paths to the
 * stored base URL. getHostList fetches the host list and then each host's service status, keeping
 * only hosts that yield a metric. Values come from each service's perf_data text, which
 * parsePerfData splits into entries keyed by description and label. Each query issues fresh
 * requests, since nothing is cached.
 */
package com.zentera.pmm.nagios;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zentera.pmm.core.PmmException;
import com.zentera.pmm.jmxpm.NativeLogger;
import com.zentera.pmm.nagios.utils.NagiosConnector;
import com.zentera.pmm.nagios.utils.NagiosHttpConnector;
import com.zentera.pmm.nagios.utils.NagiosParserObjectArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Retrieves a list of hosts, their services and statistics from the Nagios
 * server. Can also be used to retrieve list of services per host during
 * runtime.
 * 
 */
public class NagiosApplicationManager {
	/**
	 * The URI builders append paths that begin with a slash, so a base URL ending in a slash
	 * yields a double slash.
	 */
	private String nagiosUrl = null;
	private NagiosConnector nagiosConnector = null;
	protected NativeLogger logger = NativeLogger.getLogger();
	NagiosParserObjectArray definitions = new NagiosParserObjectArray();

	/**
	 * Constructor
	 * 
	 * @param nagiosUrl
	 *            - the resource locator of the Nagios server
	 * @param nagiosUsername
	 *            - username to access the Nagios server
	 * @param nagiosPassword
	 *            - password to access the Nagios server
	 */
	public NagiosApplicationManager(String nagiosUrl, String nagiosUsername,
			String nagiosPassword) {
		this.nagiosUrl = nagiosUrl;
		this.nagiosConnector = new NagiosHttpConnector(nagiosUsername, nagiosPassword);

	}

	/**
	 * Leaves the URL and connector null, so the URI builders return null and requests fail until
	 * setNagiosUrl and setNagiosConnector are called.
	 */
	protected NagiosApplicationManager(){

	}
	
	protected String getNagiosUrl() {
		return nagiosUrl;
	}

	protected void setNagiosUrl(String nagiosUrl) {
		this.nagiosUrl = nagiosUrl;
	}

	public String getHostListURI() {
		String hostListURI = null;
		// With no base URL this returns null rather than a partial URI; both metric URI builders
		// below behave the same way.
		if (this.nagiosUrl != null) {
			hostListURI = nagiosUrl
					+ "/nagios/cgi-bin/objectjson.cgi?query=hostlist";
		}
		return hostListURI;
	}

	public String getMetricListURI(String hostName) {
		String metricListURI = null;
		if (this.nagiosUrl != null) {
			metricListURI = nagiosUrl
					+ "/nagios/cgi-bin/objectjson.cgi?query=servicelist&hostname="
					+ hostName;
		}
		return metricListURI;
	}

	public String getMetricDataURI(String hostName) {
		String metricDataURI = null;
		if (this.nagiosUrl != null) {
			metricDataURI = this.nagiosUrl
					+ "/nagios/cgi-bin/statusjson.cgi?query=servicelist&details=true&hostname="
					+ hostName;
		}
		return metricDataURI;
	}

	/**
	 * Utility: returns the list of hosts installed under the Nagios server
	 * 
	 * @return - the list of hosts as String[]
	 */
	public String[] getHostList() {
		String hostListURI = getHostListURI();
		String hostListJson;
		try {
			// A connector failure is logged and yields an empty host list, whereas malformed JSON
			// below is thrown as a PmmException.
			hostListJson = this.nagiosConnector.getHostsList(hostListURI);
		} catch (Exception e1) {
			logger.error("Error getting nagios statistics from " + hostListURI,e1,true);
			return new String[0];
		}

		ObjectMapper m = new ObjectMapper();
		JsonNode rootNode;
		try {
			rootNode = m.readTree(hostListJson);
		} catch (JsonProcessingException e) {
			throw new PmmException("Error getting Nagios statistics as JSON from " + hostListURI, e);
		}

		// path() returns a missing node instead of null, so an absent data or hostlist field gives
		// an empty iterator and an empty result.
		JsonNode dataNode = rootNode.path("data");
		JsonNode hostListNode = dataNode.path("hostlist");

		Iterator<JsonNode> hostsIter = hostListNode.elements();
		ArrayList<String> hostList = new ArrayList<String>();
		while (hostsIter.hasNext()) {
			JsonNode host = hostsIter.next();
			String hostname = host.textValue(); 
			// Each host costs one status request, and a host is kept only if at least one metric
			// parses from it. A PmmException from getMetricsValue is not caught here, so it
			// abandons the whole list.
			if (!getMetricsValue(hostname).isEmpty()) {
				hostList.add(host.textValue());
			}
		}
		
		return hostList.toArray(new String[hostList.size()]);
	}
	
	public void checkConnection(){
		String hostListURI = getHostListURI();
		// Unlike getHostList, connector exceptions are not caught here, so a failed request
		// reaches the caller.
		nagiosConnector.getHostsList(hostListURI);
	}


	// Setters & Getters
	protected NagiosConnector getNagiosConnector() {
		return nagiosConnector;
	}

	protected void setNagiosConnector(NagiosConnector nagiosConnector) {
		this.nagiosConnector = nagiosConnector;
	}

	public String[] getMetricsList(String hostName) {
		Map<String,String> metricsValue = getMetricsValue(hostName);
		// The keys come from a HashMap, so their order is unspecified.
		return metricsValue.keySet().toArray(new String[0]);
	}
	
	private Map<String,String> getMetricsValue(String hostName) {
		if (hostName == null || hostName.isEmpty())
			throw new PmmException("Nagios getMetricsValue with no host");
		Map<String,String> retVal = new HashMap<>();
		String metricsUrl = getMetricDataURI(hostName);
		String metricDataJson;
		logger.debug("Getting data from " + metricsUrl);
		try {
			metricDataJson = this.nagiosConnector.getMetricsList(metricsUrl);
		} catch (Exception e) {
			throw new PmmException("Error getting metrics from " + metricsUrl,e);
		}
		// An empty body is an error, not a host with no metrics.
		if (metricDataJson == null || metricDataJson.length() == 0) {
			throw new PmmException("Error getting metrics from '" + metricsUrl + "', empty response");
		}
		ObjectMapper m = new ObjectMapper();
		JsonNode rootNode;
		try {
			rootNode = m.readTree(metricDataJson);
		} catch (JsonProcessingException e) {
			throw new PmmException("Error parsing metrics from '" + metricsUrl + "'", e);
		}

		JsonNode dataNode = rootNode.path("data");
		JsonNode servicesListNode = dataNode.path("servicelist");

		// Services are nested under the exact host name key; a name that does not match yields a
		// missing node and an empty map.
		JsonNode hostMetricsNode = servicesListNode.path(hostName);

		Iterator<JsonNode> metricsIter = hostMetricsNode.elements();

		while (metricsIter.hasNext()) {
			JsonNode metric = metricsIter.next();
			String perfData = metric.path("perf_data").textValue();
			String description = metric.path("description").textValue();
			try{
				// A service whose perf_data fails to parse is skipped entirely, including fields
				// parsed before the failure. Entries with the same full name from later services
				// overwrite earlier ones.
				Map<String, String> data = parsePerfData(description, perfData);
				retVal.putAll(data);
			} catch (PmmException e){//don't stop on exception. just log it
				logger.warn("Error parsing data received from " + metricsUrl,e);
			}
				
		}
		return retVal;
	}

	/*
	 * parses perfData
	 */
	public static Map<String,String>  parsePerfData(String description,  String perfData) {
		// Takes the first number in a field, with an optional minus, comma groups and a decimal
		// part, so units are dropped: "5.2MB" gives "5.2".
		Pattern p = Pattern.compile("-?\\d+(,\\d+)*?\\.?(\\d+)*");
		Map<String,String> returnVal = new HashMap<String, String>();
		if (perfData == null){
			return returnVal;
		}
		String perfElement = perfData;
		while (perfElement.length() > 0){
			String name = "";
			// A quoted label may contain spaces, so it is cut out before splitting on spaces. For
			// "'/ used'=5MB;8" the name becomes "/ used" and the remainder becomes "=5MB;8", whose
			// empty key part leaves the name unchanged.
			if (perfElement.startsWith("'")) {
				int idxNextQuote = perfElement.indexOf("'", 1);
				if (idxNextQuote < 0){
					throw new PmmException("can't parse name in "+ perfData);
				}
				name = perfElement.substring(1,idxNextQuote);
				perfElement = perfElement.substring(idxNextQuote + 1);
			}
			
			String currElement ;
			// values such as warn and min (after ;) have no names; take the part until the next space
			int  idxNextSpace =  perfElement.indexOf(" ");
			// A space at position 0 does not count as a separator, so a leading space keeps the
			// rest of the string as one element.
			if (idxNextSpace > 0){
				currElement =perfElement.substring(0,idxNextSpace);
				perfElement = perfElement.substring(idxNextSpace + 1);
			}else{
				currElement = perfElement;
				perfElement = "";
			}
				
		
			
			String[] dataArr = currElement.split("=");
			// Exactly one '=' is required. "a=1=2" splits into three parts, and "a=" splits into
			// one because split drops trailing empty strings; both throw.
			if (dataArr.length != 2){
				throw new PmmException("Can't parse value perfData " + perfData);
			}
			
			String dataName = name + dataArr[0];
			
			String valueElement = dataArr[1];
			
			
			int idx = 0;
			for (String val:valueElement.split(";")){
				// The first field keeps the plain name and later fields get _1, _2 and so on. With
				// description "Load", "load1=0.5;1;2" yields Load load1=0.5, Load load1_1=1 and
				// Load load1_2=2.
				String fullName = description + " " + (idx == 0 ? dataName : dataName+"_" + idx);
				idx++;
				// The index still advances for empty fields, so with description D, "rta=1ms;;;0"
				// stores D rta=1 and D rta_3=0, with no _1 or _2.
				if (val.length() > 0){
					Matcher m = p.matcher(val);
					if (!m.find()) {
						throw new PmmException("Can't parse numberic '" + val + "' from perfData " + perfData);
						}
					String value = m.group();
					NativeLogger.getLogger().debug("Adding " + fullName + " = " + value);
					returnVal.put(fullName, value);
				}
				
					
			}
				
			
		}
		
		return returnVal;
		
	}
	/**
	 * Utility: gets for every counter name of the host its value
	 * @param hostName
	 * @param uiCounterNames
	 * @return entries of the form name=value for the counters that have a value
	 */
	public String[] getMetricsData(String hostName, String[] uiCounterNames) {
		ArrayList<String> metricsDataArrayList = new ArrayList<String>();
		Map<String, String> metricsValue = getMetricsValue(hostName);
		
		for (int i=0;i<uiCounterNames.length;i++) {
			String name =uiCounterNames[i];
			// Names must match the full keys built by parsePerfData, including the description
			// prefix. Missing or empty values are logged and left out rather than returned as
			// blanks.
			String value = metricsValue.get(name);
			if (value == null || value.length() == 0) {
				logger.log("getMetricsData - No value for " + hostName + " : "
						+ name);
				continue;
			}
			logger.debug("getMetricsData - Value set " + hostName + " : "
					+ name + " = "
					+ value);
			metricsDataArrayList.add(name + "=" + value);

		}
		return metricsDataArrayList.toArray(new String[metricsDataArrayList
				.size()]);
	}

}
