/*
 * Holds one set of application summary figures as a Jackson-bound bean. When JSON is read, each
 * known snake_case key goes through its annotated setter into a typed field. Any other key goes
 * into the additional-properties map through the any-setter. When the object is written, the known
 * fields come out in the fixed order listed below, fields that are null are skipped, and the map's
 * entries are written back as extra top-level keys. The getters and setters do no checking or
 * conversion, so whatever Jackson or a caller stores is exactly what comes back out.
 */
package com.zentera.pmm.newrelic.objects.application;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.HashMap;
import java.util.Map;

/**
 * NON_NULL means a field that was never set, or was set to null, is left out of the output instead
 * of being written as null. Because every field is a wrapper type, a summary read from JSON that
 * lacks, say, host_count is written back without that key.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({
    "response_time",
    "throughput",
    "error_rate",
    "apdex_target",
    "apdex_score",
    "host_count",
    "instance_count"
})
public class ApplicationSummary {

    // Each field carries the same @JsonProperty name as its getter and setter, so the JSON key
    // stays bound even if the Java names change.
    @JsonProperty("response_time")
    private Double responseTime;
    @JsonProperty("throughput")
    private Double throughput;
    @JsonProperty("error_rate")
    private Double errorRate;
    // The rates, times and scores are fractional; only the counts are whole numbers.
    @JsonProperty("apdex_target")
    private Double apdexTarget;
    @JsonProperty("apdex_score")
    private Double apdexScore;
    @JsonProperty("host_count")
    private Integer hostCount;
    @JsonProperty("instance_count")
    private Integer instanceCount;
    // Excluded from binding so the map's own name never becomes a JSON key; it only feeds the
    // any-getter and any-setter below.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     *
     * @return
     * The responseTime
     */
    @JsonProperty("response_time")
    public Double getResponseTime() {
        return responseTime;
    }

    /**
     *
     * @param responseTime
     * The response_time
     */
    @JsonProperty("response_time")
    public void setResponseTime(Double responseTime) {
        this.responseTime = responseTime;
    }

    /**
     *
     * @return
     * The throughput
     */
    @JsonProperty("throughput")
    public Double getThroughput() {
        return throughput;
    }

    /**
     *
     * @param throughput
     * The throughput
     */
    @JsonProperty("throughput")
    public void setThroughput(Double throughput) {
        this.throughput = throughput;
    }

    /**
     *
     * @return
     * The errorRate
     */
    @JsonProperty("error_rate")
    public Double getErrorRate() {
        return errorRate;
    }

    /**
     *
     * @param errorRate
     * The error_rate
     */
    @JsonProperty("error_rate")
    public void setErrorRate(Double errorRate) {
        this.errorRate = errorRate;
    }

    /**
     *
     * @return
     * The apdexTarget
     */
    @JsonProperty("apdex_target")
    public Double getApdexTarget() {
        return apdexTarget;
    }

    /**
     *
     * @param apdexTarget
     * The apdex_target
     */
    @JsonProperty("apdex_target")
    public void setApdexTarget(Double apdexTarget) {
        this.apdexTarget = apdexTarget;
    }

    /**
     *
     * @return
     * The apdexScore
     */
    @JsonProperty("apdex_score")
    public Double getApdexScore() {
        return apdexScore;
    }

    /**
     *
     * @param apdexScore
     * The apdex_score
     */
    @JsonProperty("apdex_score")
    public void setApdexScore(Double apdexScore) {
        this.apdexScore = apdexScore;
    }

    /**
     *
     * @return
     * The hostCount
     */
    @JsonProperty("host_count")
    public Integer getHostCount() {
        return hostCount;
    }

    /**
     *
     * @param hostCount
     * The host_count
     */
    @JsonProperty("host_count")
    public void setHostCount(Integer hostCount) {
        this.hostCount = hostCount;
    }

    /**
     *
     * @return
     * The instanceCount
     */
    @JsonProperty("instance_count")
    public Integer getInstanceCount() {
        return instanceCount;
    }

    /**
     *
     * @param instanceCount
     * The instance_count
     */
    @JsonProperty("instance_count")
    public void setInstanceCount(Integer instanceCount) {
        this.instanceCount = instanceCount;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, not a copy, so entries a caller adds or removes change what gets
        // serialized.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Jackson calls this for every JSON key that matches no declared property, so unknown keys
        // are kept instead of failing the read. If a key appears twice, put overwrites and only
        // the last value is kept.
        this.additionalProperties.put(name, value);
    }

}
