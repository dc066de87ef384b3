/*
 * Binds a links-style block whose seven known keys are dotted names such as application.servers,
 * each held as a plain String. Jackson treats a dotted name as one literal key, not as a path into
 * nested objects. The JSON must therefore contain a key spelled application.server at this level.
 * A nested application object would not fill these fields; it would go whole into the
 * additional-properties map. On output the seven keys are written in the declared order and null
 * ones are skipped.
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
 * Output keeps this order no matter what order the keys arrived in when read.
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({
        "application.servers",
        "application.server",
        "application.application_hosts",
        "application.application_host",
        "application.application_instances",
        "application.application_instance",
        "application.alert_policy"
})

public class Links_ {

    // Each value is held as a String exactly as read, with no parsing or validation of its
    // contents.
    @JsonProperty("application.servers")
    private String applicationServers;
    // The singular key is a separate field from the plural one above it; setting one never touches
    // the other.
    @JsonProperty("application.server")
    private String applicationServer;
    // The Java name joins the application. prefix with the application_hosts part of the key,
    // which is why the word repeats.
    @JsonProperty("application.application_hosts")
    private String applicationApplicationHosts;
    @JsonProperty("application.application_host")
    private String applicationApplicationHost;
    @JsonProperty("application.application_instances")
    private String applicationApplicationInstances;
    @JsonProperty("application.application_instance")
    private String applicationApplicationInstance;
    // alert_policy has only this one key with no plural form, unlike the three pairs above.
    @JsonProperty("application.alert_policy")
    private String applicationAlertPolicy;
    // Catches every key outside the seven dotted names. That includes undotted ones such as
    // servers, which Links binds to a field but which land in this map here.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     *
     * @return
     * The applicationServers
     */
    @JsonProperty("application.servers")
    public String getApplicationServers() {
        return applicationServers;
    }

    /**
     *
     * @param applicationServers
     * The application.servers
     */
    @JsonProperty("application.servers")
    public void setApplicationServers(String applicationServers) {
        // Plain assignment: passing null clears the value, and the key then drops out of the next
        // serialization.
        this.applicationServers = applicationServers;
    }

    /**
     *
     * @return
     * The applicationServer
     */
    @JsonProperty("application.server")
    public String getApplicationServer() {
        return applicationServer;
    }

    /**
     *
     * @param applicationServer
     * The application.server
     */
    @JsonProperty("application.server")
    public void setApplicationServer(String applicationServer) {
        this.applicationServer = applicationServer;
    }

    /**
     *
     * @return
     * The applicationApplicationHosts
     */
    @JsonProperty("application.application_hosts")
    public String getApplicationApplicationHosts() {
        return applicationApplicationHosts;
    }

    /**
     *
     * @param applicationApplicationHosts
     * The application.application_hosts
     */
    @JsonProperty("application.application_hosts")
    public void setApplicationApplicationHosts(String applicationApplicationHosts) {
        this.applicationApplicationHosts = applicationApplicationHosts;
    }

    /**
     *
     * @return
     * The applicationApplicationHost
     */
    @JsonProperty("application.application_host")
    public String getApplicationApplicationHost() {
        return applicationApplicationHost;
    }

    /**
     *
     * @param applicationApplicationHost
     * The application.application_host
     */
    @JsonProperty("application.application_host")
    public void setApplicationApplicationHost(String applicationApplicationHost) {
        this.applicationApplicationHost = applicationApplicationHost;
    }

    /**
     *
     * @return
     * The applicationApplicationInstances
     */
    @JsonProperty("application.application_instances")
    public String getApplicationApplicationInstances() {
        return applicationApplicationInstances;
    }

    /**
     *
     * @param applicationApplicationInstances
     * The application.application_instances
     */
    @JsonProperty("application.application_instances")
    public void setApplicationApplicationInstances(String applicationApplicationInstances) {
        this.applicationApplicationInstances = applicationApplicationInstances;
    }

    /**
     *
     * @return
     * The applicationApplicationInstance
     */
    @JsonProperty("application.application_instance")
    public String getApplicationApplicationInstance() {
        return applicationApplicationInstance;
    }

    /**
     *
     * @param applicationApplicationInstance
     * The application.application_instance
     */
    @JsonProperty("application.application_instance")
    public void setApplicationApplicationInstance(String applicationApplicationInstance) {
        this.applicationApplicationInstance = applicationApplicationInstance;
    }

    /**
     *
     * @return
     * The applicationAlertPolicy
     */
    @JsonProperty("application.alert_policy")
    public String getApplicationAlertPolicy() {
        return applicationAlertPolicy;
    }

    /**
     *
     * @param applicationAlertPolicy
     * The application.alert_policy
     */
    @JsonProperty("application.alert_policy")
    public void setApplicationAlertPolicy(String applicationAlertPolicy) {
        this.applicationAlertPolicy = applicationAlertPolicy;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the map itself, so callers can add keys that will be written alongside the seven
        // named ones.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Receives each unmatched key with its value already converted by Jackson to a String,
        // number, Boolean, List, Map or null. A repeated key overwrites the earlier value.
        this.additionalProperties.put(name, value);
    }

}
