/*
 * Binds an application's settings block: a fractional app_apdex_threshold, a whole-number
 * end_user_apdex_threshold and two on/off flags. All four are wrapper types, so each can be null
 * as well as holding a value, and the class-level NON_NULL rule keeps nulls out of the output.
 * Unknown keys pass through the additional-properties map, so reading a payload with extra
 * settings does not fail.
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

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({
    "app_apdex_threshold",
    "end_user_apdex_threshold",
    "enable_real_user_monitoring",
    "use_server_side_config"
})
public class Settings {

    // This threshold is a Double while the end-user threshold below is an Integer, so values
    // cannot be copied between the two fields without conversion.
    @JsonProperty("app_apdex_threshold")
    private Double appApdexThreshold;
    @JsonProperty("end_user_apdex_threshold")
    private Integer endUserApdexThreshold;
    // Boolean rather than boolean gives three states: true, false, and null for absent. Only null
    // is left out when written, so an explicit false survives a round trip.
    @JsonProperty("enable_real_user_monitoring")
    private Boolean enableRealUserMonitoring;
    @JsonProperty("use_server_side_config")
    private Boolean useServerSideConfig;
    // Kept out of binding; it only backs the any-getter and any-setter.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     *
     * @return
     * The appApdexThreshold
     */
    @JsonProperty("app_apdex_threshold")
    public Double getAppApdexThreshold() {
        return appApdexThreshold;
    }

    /**
     *
     * @param appApdexThreshold
     * The app_apdex_threshold
     */
    @JsonProperty("app_apdex_threshold")
    public void setAppApdexThreshold(Double appApdexThreshold) {
        this.appApdexThreshold = appApdexThreshold;
    }

    /**
     *
     * @return
     * The endUserApdexThreshold
     */
    @JsonProperty("end_user_apdex_threshold")
    public Integer getEndUserApdexThreshold() {
        return endUserApdexThreshold;
    }

    /**
     *
     * @param endUserApdexThreshold
     * The end_user_apdex_threshold
     */
    @JsonProperty("end_user_apdex_threshold")
    public void setEndUserApdexThreshold(Integer endUserApdexThreshold) {
        this.endUserApdexThreshold = endUserApdexThreshold;
    }

    /**
     *
     * @return
     * The enableRealUserMonitoring
     */
    @JsonProperty("enable_real_user_monitoring")
    public Boolean getEnableRealUserMonitoring() {
        // Returns null when the key was absent, so unboxing the result into a boolean without a
        // null check throws NullPointerException.
        return enableRealUserMonitoring;
    }

    /**
     *
     * @param enableRealUserMonitoring
     * The enable_real_user_monitoring
     */
    @JsonProperty("enable_real_user_monitoring")
    public void setEnableRealUserMonitoring(Boolean enableRealUserMonitoring) {
        this.enableRealUserMonitoring = enableRealUserMonitoring;
    }

    /**
     *
     * @return
     * The useServerSideConfig
     */
    @JsonProperty("use_server_side_config")
    public Boolean getUseServerSideConfig() {
        return useServerSideConfig;
    }

    /**
     *
     * @param useServerSideConfig
     * The use_server_side_config
     */
    @JsonProperty("use_server_side_config")
    public void setUseServerSideConfig(Boolean useServerSideConfig) {
        this.useServerSideConfig = useServerSideConfig;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated unknown key keeps only its last value, because put overwrites.
        this.additionalProperties.put(name, value);
    }

}
