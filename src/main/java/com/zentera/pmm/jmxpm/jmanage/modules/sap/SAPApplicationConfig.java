/*
 * An empty ApplicationConfig subclass that gives SAP applications their own config type with no
 * added behavior.
 */
package com.zentera.pmm.jmxpm.jmanage.modules.sap;

import org.jmanage.core.config.ApplicationConfig;

public class SAPApplicationConfig extends ApplicationConfig {

    /**
     * Class constructor.
     */
    public SAPApplicationConfig() { }
}
