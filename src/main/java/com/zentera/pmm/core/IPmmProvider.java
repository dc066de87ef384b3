/*
 * Contract for each data provider: init returns a ReturnCodes value; then host objects, counters,
 * explanations and current values are queried.
 */
package com.zentera.pmm.core;

@SuppressWarnings({"UnusedDeclaration", "EmptyMethod"})
public interface IPmmProvider {

    public int init();

    public String[] getHostObjList() throws Throwable;

    public String[] getCounters(String hostObj);

    public String getExplanation(String objectUIName, String counterUIName);

    public String[] getMBeanValue(String object, String[] uiCounterNames);

    public int refresh();
}
