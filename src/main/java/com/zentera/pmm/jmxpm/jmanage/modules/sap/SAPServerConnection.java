package com.zentera.pmm.jmxpm.jmanage.modules.sap;

import javax.management.MBeanServerConnection;

import org.jmanage.core.modules.JMXServerConnection;

/**
 * Will provide connectivity to the SAP servers using its MBeanServer connection.
 *
 */
public class SAPServerConnection extends JMXServerConnection {

    public SAPServerConnection(MBeanServerConnection mbsc) {
    	
        // The SAP connection is wrapped as a plain MBeanServerConnection, with no SAP-specific
        // interface type.
        super(mbsc, MBeanServerConnection.class);
        
    }
}
