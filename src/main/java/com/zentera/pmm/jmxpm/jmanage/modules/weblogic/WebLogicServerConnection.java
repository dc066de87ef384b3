package com.zentera.pmm.jmxpm.jmanage.modules.weblogic;

import javax.management.MBeanServerConnection;

import org.jmanage.core.modules.JMXServerConnection;

/**
 * Will provide connectivity to the WebLogic servers using its MBeanServer connection.
 *
 */
public class WebLogicServerConnection extends JMXServerConnection {

    public WebLogicServerConnection(MBeanServerConnection mbsc) {
        // The WebLogic connection is wrapped as a plain MBeanServerConnection, with no
        // server-specific interface type.
        super(mbsc, MBeanServerConnection.class);
    }
}
