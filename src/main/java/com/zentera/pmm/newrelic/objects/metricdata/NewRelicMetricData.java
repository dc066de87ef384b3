/*
 * Wraps a response whose one known key, metric_data, is deserialized into a MetricData object
 * through the annotated setter. Any other top-level key is kept in the additional-properties map.
 * On output NON_NULL drops metric_data when it was never set, so an empty wrapper writes only its
 * extra keys, if any.
 */
package com.zentera.pmm.newrelic.objects.metricdata;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.HashMap;
import java.util.Map;

@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({
        "metric_data"
})
public class NewRelicMetricData {

    @JsonProperty("metric_data")
    private MetricData metricData;
    // Holds every top-level key other than metric_data.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     *
     * @return
     * The metricData
     */
    @JsonProperty("metric_data")
    public MetricData getMetricData() {
        return metricData;
    }

    /**
     *
     * @param metricData
     * The metric_data
     */
    @JsonProperty("metric_data")
    public void setMetricData(MetricData metricData) {
        this.metricData = metricData;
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
