/*
 * Builds the unfiltered objects map used when no filter INI applies, and sets the jmanage root
 * directory property. buildFullObjectsMap queries every MBean with "*:*" and keeps those with
 * readable numeric attributes. Each kept MBean gets an ObjectBeanMap whose UI name and request are
 * its canonical name, so the exact-match query in discovery finds it again.
 */
package com.zentera.pmm.jmxpm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

import org.jmanage.core.services.MBeanService;
import org.jmanage.core.services.ServiceContext;

/**
 * Class, which contains some helper functions, needed by JMXPMCore
 */
public class JMXPMCoreHelper {
    private static NativeLogger logger = NativeLogger.getLogger();

    /**
     * Keys and requests are canonical names. A name already present is logged and skipped, so the
     * first entry wins.
     */
    public static Map buildFullObjectsMap(MBeanService mbeanService, ServiceContext context) {
        logger.log("JMXPMCoreHelper::buildFullObjectsMap");
        Map objectsMap = new HashMap();

        Set<ObjectName> names = mbeanService.queryNames(context, "*:*");

        Iterator it = names.iterator();
        while (it.hasNext()) {
            ObjectName name = (ObjectName) it.next();
            
            Map<String, String> countersMap = null;

            try
            {
                // An MBean whose info cannot be read leaves countersMap null and is skipped
                // instead of stopping the scan.
                countersMap = getNumericCountersFromMBean(name, mbeanService, context);
            }
            catch (Exception e)
            {
                logger.error("Error getting counter for "+name, e);
            }
            logger.log("countersMap = " + countersMap);
            if ((countersMap != null) && (!countersMap.isEmpty())) {
                ObjectBeanMap obm = new ObjectBeanMap();
                obm.setObjectUIName(name.getCanonicalName());
                obm.setRequest(name.getCanonicalName());
                obm.setCounters(countersMap);

                // Check name uniquility
                if (objectsMap.get(name.getCanonicalName()) == null) {
                    logger.log("add name.getCanonicalName() = " + name.getCanonicalName());
                    logger.log("add countersMap = " + countersMap);
                    objectsMap.put(name.getCanonicalName(), obm);
                } else {
                    logger
                            .log("Object with name '"
                                    + name.getCanonicalName()
                                    + "' already exist. Object name must be uniqe. Skip it.");
                }

            }

        }
        logger.log("JMXPMCoreHelper::buildFullObjectsMap DONE");
        return objectsMap;
    }

    /**
     * Each readable attribute is read once to test its type. A failed read leaves value null,
     * which fails every instanceof, so the attribute is skipped. The counter UI name and the
     * attribute name are the same string.
     */
    private static Map<String, String> getNumericCountersFromMBean(ObjectName name,
            MBeanService mbeanService, ServiceContext context) {
        Map<String, String> countersMap = new HashMap<String, String>();

        MBeanInfo info = mbeanService.getMBeanInfo2(context, name);

        MBeanAttributeInfo[] attrs = info.getAttributes();
        for (int j = 0; j < attrs.length; j++) {
            if (attrs[j].isReadable()) {
                Object value = null;
                try {
                    value = mbeanService.getAttribute(context, name, attrs[j].getName());
                } catch (Exception e) {
                    // attributes that cannot be read are skipped
                }
                if (value instanceof Byte || value instanceof Short
                        || value instanceof Integer || value instanceof Long
                        || value instanceof Float || value instanceof Double) {

                    String numericCounterName = attrs[j].getName();
                    countersMap.put(numericCounterName, numericCounterName);
                }

            }
        }
        return countersMap;
    }

    public static void initJmanageRoot(Map<String, String> connectionMap)
    {
        // An existing jmanage.root property is left as is. Otherwise install dir "C:\T" gives
        // "C:\T\jars\PMJMX\jmanage.root.dir".
        if (System.getProperty("jmanage.root") == null) {
            System.setProperty("jmanage.root", connectionMap
                    .get("testview-install-dir")
                    + "\\jars\\PMJMX\\jmanage.root.dir");
        }
    } 

}
