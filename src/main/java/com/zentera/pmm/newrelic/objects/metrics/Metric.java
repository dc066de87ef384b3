/*
 * Jackson binding of one entry of a metrics listing. Only "name" has a field. Every other key of
 * the entry is stored in additionalProperties as the generic value Jackson builds for it, such as
 * a list, map, string or number.
 */
package com.zentera.pmm.newrelic.objects.metrics;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.HashMap;
import java.util.Map;

/**
 * One metric of metrics.json; its value names stay in the additional properties.
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class Metric {

    @JsonProperty("name")
    private String name;
    // Holds any other keys of the object.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public String getName() {
        return name;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Jackson calls this for each key other than "name".
     */
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
