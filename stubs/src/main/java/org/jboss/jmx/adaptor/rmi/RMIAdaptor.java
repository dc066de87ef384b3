/*
 * Plain stand-in for the JBoss client class that JMXPMCore checks for before it monitors a JBoss
 * server (no registry serves the JBoss client library). It holds nothing: the monitoring itself
 * goes through the jManage stand-in over JSR-160.
 */
package org.jboss.jmx.adaptor.rmi;

public interface RMIAdaptor {
}
