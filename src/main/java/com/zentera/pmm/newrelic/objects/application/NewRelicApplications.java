/*
 * Jackson binding of the top-level applications answer. The "applications" array becomes a list of
 * Application, "links" becomes a Links_ object, and unmatched keys collect in
 * additionalProperties. Null fields are omitted on output.
 */
package com.zentera.pmm.newrelic.objects.application;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.HashMap;
import java.util.Map;

/**
 * The applications.json answer: the applications and their links.
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class NewRelicApplications {

    @JsonProperty("applications")
    private List<Application> applications;
    @JsonProperty("links")
    private Links_ links;
    // Holds any other keys of the object.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * Returns the bound list itself, which stays null if the JSON had no "applications" key.
     */
    public List<Application> getApplications() {
        return applications;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
