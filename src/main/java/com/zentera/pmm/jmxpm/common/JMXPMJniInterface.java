/*
 * Declares operations to set up logging, connect with a string, list objects and their counters,
 * and read counter explanations and attribute values.
 */
package com.zentera.pmm.jmxpm.common;

public interface JMXPMJniInterface {
	
	void initNativeLogger();
	int init(String connection);
	
	// tree
	String[] getHostObjList();
	String[] getCounters(String objectName);
	
	// fetch stuff
	String getExplanation(String objectName, String counterName);
	String[] getMBeanValue(String objectName, String[] attrArr);
	
}
