/*
 * Plain stand-in for the WebSphere client class that JMXPMCore checks for before it monitors a
 * WebSphere server (no registry serves the WebSphere client library). It holds nothing: the
 * monitoring itself goes through the jManage stand-in over JSR-160.
 */
package com.ibm.websphere.management;

public interface AdminClient {
}
