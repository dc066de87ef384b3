/*
 * Plain stand-in for the WebSphere ORB class that JMXPMCore checks for before it monitors a
 * WebSphere server (no registry serves the WebSphere client library). It holds nothing.
 */
package com.ibm.CORBA.iiop;

public interface ObjectURL {
}
