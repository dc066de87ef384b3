/*
 * Binds the links block of an application record: integer lists under application_instances and
 * application_hosts, a single integer alert_policy, and a servers list whose elements stay plain
 * Objects. The three lists start as empty ArrayLists, so a freshly built or partly read object
 * returns empty lists rather than null. Unknown keys are carried through the additional-properties
 * map.
 */
package com.zentera.pmm.newrelic.objects.application;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only null is skipped, so an empty list is still written as []. A list is dropped from the output
 * only after a setter has replaced it with null.
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({
        "application_instances",
        "alert_policy",
        "servers",
        "application_hosts"
})

public class Links {

    @JsonProperty("application_instances")
    private List<Integer> applicationInstances = new ArrayList<Integer>();
    @JsonProperty("alert_policy")
    private Integer alertPolicy;
    // Typed as List<Object>, so Jackson fills it with whatever the JSON holds, such as numbers,
    // strings or maps, with no conversion.
    @JsonProperty("servers")
    private List<Object> servers = new ArrayList<Object>();
    @JsonProperty("application_hosts")
    private List<Integer> applicationHosts = new ArrayList<Integer>();
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     *
     * @return
     * The applicationInstances
     */
    @JsonProperty("application_instances")
    public List<Integer> getApplicationInstances() {
        return applicationInstances;
    }

    /**
     *
     * @param applicationInstances
     * The application_instances
     */
    @JsonProperty("application_instances")
    public void setApplicationInstances(List<Integer> applicationInstances) {
        // Stores the given list itself, not a copy. A JSON null under this key replaces the empty
        // default with null.
        this.applicationInstances = applicationInstances;
    }

    /**
     *
     * @return
     * The alertPolicy
     */
    @JsonProperty("alert_policy")
    public Integer getAlertPolicy() {
        return alertPolicy;
    }

    /**
     *
     * @param alertPolicy
     * The alert_policy
     */
    @JsonProperty("alert_policy")
    public void setAlertPolicy(Integer alertPolicy) {
        this.alertPolicy = alertPolicy;
    }

    /**
     *
     * @return
     * The servers
     */
    @JsonProperty("servers")
    public List<Object> getServers() {
        return servers;
    }

    /**
     *
     * @param servers
     * The servers
     */
    @JsonProperty("servers")
    public void setServers(List<Object> servers) {
        this.servers = servers;
    }

    /**
     *
     * @return
     * The applicationHosts
     */
    @JsonProperty("application_hosts")
    public List<Integer> getApplicationHosts() {
        return applicationHosts;
    }

    /**
     *
     * @param applicationHosts
     * The application_hosts
     */
    @JsonProperty("application_hosts")
    public void setApplicationHosts(List<Integer> applicationHosts) {
        this.applicationHosts = applicationHosts;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so edits made through it show up in the next serialization.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
