/*
 * Jackson-mapped list of NagiosParserObject entries that exposes itself as servicesDefinitions.
 */
package com.zentera.pmm.nagios.utils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class NagiosParserObjectArray extends  ArrayList<NagiosParserObject> {
	
	private static final long serialVersionUID = 1L;
	
	@JsonProperty("servicesDefinitions")
	public ArrayList<NagiosParserObject> getServicesDefinitions() {
	return this;
	}
	
	/**
	 * Discards its argument, so a servicesDefinitions value never changes this list.
	 */
	@JsonProperty("servicesDefinitions")
	public void setServicesDefinitions(ArrayList<NagiosParserObject> servicesDefinitions) {
	}

}
