package com.zentera.pmm.jmxpm;

import java.util.HashMap;
import java.util.Map;

/**
 * One monitored object: its UI name, the request (an ObjectName pattern) that finds its MBean,
 * its counters (UI name to attribute spec) and their descriptions (UI name to text).
 */
public class ObjectBeanMap {
	private String objectUIName;
	private String request;
	/**
	 * Both maps start empty, not null, so callers can add entries at once; the setters replace
	 * them without copying.
	 */
	private Map<String, String> counters = new HashMap<String, String>();
	private Map<String, String> descriptions = new HashMap<String, String>();

	public String getObjectUIName() {
		return objectUIName;
	}

	public void setObjectUIName(String objectUIName) {
		this.objectUIName = objectUIName;
	}

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public Map<String, String> getCounters() {
		return counters;
	}

	public void setCounters(Map<String, String> counters) {
		this.counters = counters;
	}

	public Map<String, String> getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(Map<String, String> descriptions) {
		this.descriptions = descriptions;
	}

	@Override
	public String toString() {
		// Descriptions are left out of the text.
		return "ObjectBeanMap[objectUIName=" + objectUIName + ", request=" + request + ", counters=" + counters + "]";
	}
}
