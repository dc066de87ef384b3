/*
 * Jackson binding of the top-level metrics answer. Its "metrics" array becomes a list of Metric,
 * and unmatched keys collect in additionalProperties. Null fields are omitted when writing.
 */
package com.zentera.pmm.newrelic.objects.metrics;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.HashMap;
import java.util.Map;

/**
 * The metrics.json answer: the metric names of one application.
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class NewRelicMetrics {

    @JsonProperty("metrics")
    private List<Metric> metrics;
    // Holds any other keys of the object.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * Returns the bound list itself, or null when the answer had no "metrics" key.
     */
    public List<Metric> getMetrics() {
        return metrics;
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
