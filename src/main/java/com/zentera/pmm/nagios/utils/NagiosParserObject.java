/*
 * Holds one JSON entry of five values: a UI name, a service name, a service property, a statistic
 * name and a statistic index, each bound by Jackson to the key of the same name. The key for the
 * property is spelled serviceProeprty, and input must use that exact spelling. The object only
 * carries data. Each key is named on the field, the getter and the setter alike, so a rename must
 * change all three together or Jackson no longer sees them as one property.
 */
package com.zentera.pmm.nagios.utils;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NagiosParserObject {
	
	@JsonProperty("uiName")
	private String uiName;
	@JsonProperty("serviceName")
	private String serviceName;
	@JsonProperty("serviceProeprty")
	private String serviceProeprty;
	@JsonProperty("statisticName")
	private String statisticName;
	/**
	 * Integer rather than int, so the value stays null when the key is absent instead of becoming
	 * 0.
	 */
	@JsonProperty("statisticValueIndex")
	private Integer statisticValueIndex;
	
	/**
	 * 
	 * @return
	 * The uiName
	 */
	@JsonProperty("uiName")
	public String getUiName() {
	return uiName;
	}
	
	/**
	 * 
	 * @param uiName
	 * The uiName
	 */
	@JsonProperty("uiName")
	public void setUiName(String uiName) {
	this.uiName = uiName;
	}
	
	/**
	 * 
	 * @return
	 * The serviceName
	 */
	@JsonProperty("serviceName")
	public String getServiceName() {
	return serviceName;
	}
	
	/**
	 * 
	 * @param serviceName
	 * The serviceName
	 */
	@JsonProperty("serviceName")
	public void setServiceName(String serviceName) {
	this.serviceName = serviceName;
	}
	
	/**
	 * 
	 * @return
	 * The serviceProeprty
	 */
	@JsonProperty("serviceProeprty")
	public String getServiceProeprty() {
	return serviceProeprty;
	}
	
	/**
	 * 
	 * @param serviceProeprty
	 * The serviceProeprty
	 */
	@JsonProperty("serviceProeprty")
	public void setServiceProeprty(String serviceProeprty) {
	this.serviceProeprty = serviceProeprty;
	}
	
	/**
	 * 
	 * @return
	 * The statisticName
	 */
	@JsonProperty("statisticName")
	public String getStatisticName() {
	return statisticName;
	}
	
	/**
	 * 
	 * @param statisticName
	 * The statisticName
	 */
	@JsonProperty("statisticName")
	public void setStatisticName(String statisticName) {
	this.statisticName = statisticName;
	}
	
	/**
	 * 
	 * @return
	 * The statisticValueIndex
	 */
	@JsonProperty("statisticValueIndex")
	public Integer getStatisticValueIndex() {
	return statisticValueIndex;
	}
	
	/**
	 * 
	 * @param statisticValueIndex
	 * The statisticValueIndex
	 */
	@JsonProperty("statisticValueIndex")
	public void setStatisticValueIndex(Integer statisticValueIndex) {
	this.statisticValueIndex = statisticValueIndex;
	}

}
