/*
 * Jackson binding of one application object. The id, name, summary, settings and links keys map to
 * typed fields. Any other key goes into additionalProperties through the any-setter and is written
 * back out through the any-getter. Null fields are left out when serializing.
 */
package com.zentera.pmm.newrelic.objects.application;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.HashMap;
import java.util.Map;

/**
 * One application of applications.json.
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class Application {

    @JsonProperty("id")
    private Integer id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("application_summary")
    private ApplicationSummary applicationSummary;
    @JsonProperty("settings")
    private Settings settings;
    @JsonProperty("links")
    private Links links;
    // Holds any other keys of the object.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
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
