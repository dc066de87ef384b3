/*
 * An empty ApplicationConfig subclass that gives WebLogic applications a distinct config type with
 * no added behavior.
 */
package com.zentera.pmm.jmxpm.jmanage.modules.weblogic;

import org.jmanage.core.config.ApplicationConfig;

public class WebLogicApplicationConfig extends ApplicationConfig {

    /**
     * Class constructor.
     */
    public WebLogicApplicationConfig() { }
}
