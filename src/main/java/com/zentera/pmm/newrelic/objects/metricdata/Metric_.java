/*
 * Jackson binding of one metric in a data answer. "name" and the "timeslices" array have typed
 * fields, each slice becoming a Timeslice. Unmatched keys go into additionalProperties through the
 * any-setter.
 */
package com.zentera.pmm.newrelic.objects.metricdata;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.HashMap;
import java.util.Map;

/**
 * One metric of data.json with its timeslices.
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class Metric_ {

    @JsonProperty("name")
    private String name;
    @JsonProperty("timeslices")
    private List<Timeslice> timeslices;
    // Holds any other keys of the object.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public String getName() {
        return name;
    }

    /**
     * Null when the JSON had no "timeslices" key; otherwise slices appear in the order of the JSON
     * array.
     */
    public List<Timeslice> getTimeslices() {
        return timeslices;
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
