/*
 * Contract for fetching host and metric listings as raw text from a URI.
 */
package com.zentera.pmm.nagios.utils;

public interface NagiosConnector {
	
	public String getHostsList(String uri);
	public String getMetricsList(String uri);

}
