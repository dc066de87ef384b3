/*
 * Jackson binding of the metric_data wrapper. Its "metrics" array becomes a list of Metric_, and
 * any other key lands in additionalProperties. Null fields are omitted on output.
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
 * The "metric_data" object of data.json.
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class MetricData {

    @JsonProperty("metrics")
    private List<Metric_> metrics;
    // Holds any other keys of the object.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * Returns the list Jackson bound, or null if the object had no "metrics" key.
     */
    public List<Metric_> getMetrics() {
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
