/*
 * Jackson binding of one timeslice. "from" and "to" are kept as raw strings, with no date parsing.
 * "values" becomes a map from value name to whatever Jackson builds for each JSON value, such as
 * an Integer, a Double or a String. Other keys go to additionalProperties.
 */
package com.zentera.pmm.newrelic.objects.metricdata;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.HashMap;
import java.util.Map;

/**
 * One timeslice of a metric: its period and the values sampled in it.
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class Timeslice {

    @JsonProperty("from")
    private String from;
    @JsonProperty("to")
    private String to;
    @JsonProperty("values")
    private HashMap<String, Object> values;
    // Holds any other keys of the object.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * Callers must convert the Object values themselves, since the map holds the untyped results
     * Jackson produced.
     */
    public HashMap<String, Object> getValues() {
        return values;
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
