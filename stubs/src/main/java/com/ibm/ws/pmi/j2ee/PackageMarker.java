/*
 * Plain stand-in that makes the WebSphere PMI package com/ibm/ws/pmi/j2ee/, which JMXPMCore checks
 * for, present on the class path (no registry serves the WebSphere client library).
 */
package com.ibm.ws.pmi.j2ee;

public interface PackageMarker {
}
