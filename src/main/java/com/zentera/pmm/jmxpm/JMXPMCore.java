/*
 * Connects to a JMX server through jmanage's MBeanService, finds which MBean attributes can serve
 * as numeric counters, and answers value and description queries for them. init(String) turns a
 * semicolon-separated key=value string into connectionMap unless a map was passed to the
 * constructor. init() then checks the settings, picks the jmanage server mode from the server
 * type, builds the service URL, probes the connection and runs discoveryMBeans. Discovery fills
 * objectsMap from the filter INI file, or from every MBean with readable numeric attributes, and
 * drops queries and counters that fail. getHostObjList, getCounters, getExplanation and
 * getMBeanValue all read objectsMap, so they rely on a successful init first.
 */
package com.zentera.pmm.jmxpm;

import com.zentera.pmm.core.IPmmProvider;
import com.zentera.pmm.jmxpm.JMXPMConstants.ReturnCodes;
import com.zentera.pmm.jmxpm.common.JMXPMJniInterface;
import com.zentera.pmm.jmxpm.tree.TreeViewer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;
import javax.management.openmbean.CompositeData;

import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.jmanage.core.auth.User;
import org.jmanage.core.services.MBeanService;
import org.jmanage.core.services.ServiceContext;
import org.jmanage.core.services.ServiceContextImpl;
import org.jmanage.core.services.ServiceFactory;

/**
 * JMX Monitoring Module implementation
 */
public class JMXPMCore implements JMXPMJniInterface, IPmmProvider {
    // Variable list
    private String serverType;
    /**
     * Directory holding the filter INI file, taken from "pmm-extensions-dir"; combined with
     * filterFileName in discoveryMBeans.
     */
    private String filterFilePath;
    /**
     * Taken from "filter-filename", or derived from serverType in init() when that key is absent.
     */
    private String filterFileName;
    private MBeanService mbeanService;
    private ServiceContext context;
    /**
     * Filled by discoveryMBeans. Entries whose request does not match exactly one MBean, or whose
     * counters are all dropped, are removed before init() returns OK.
     */
    private Map<String, ObjectBeanMap> objectsMap; // key is Object name, value
                                                    // is Map with counter: name
                                                    // = description

    // Native Logger
    private NativeLogger logger = NativeLogger.getLogger();
    /**
     * Null here means no map was supplied, which makes init(String) parse its connection string
     * instead.
     */
    private Map<String, String> connectionMap = null;

    /**
     * Used on the JNI path: connectionMap stays null, so init(String) builds it from the
     * connection string.
     */
    public JMXPMCore() {
    }
    /**
     * For IPmmProvider interface based calls
     * @param connectionMap Map containing all necessary connection parameters.
     */
    public JMXPMCore(Map<String, String> connectionMap) {
        // Because this map is non-null, init(String) skips parsing and ignores its argument.
        this.connectionMap = connectionMap;
    }

    /**
     * IPmmProvider interface
     */
    @Override
    public void initNativeLogger() {
        // Only sets up the shared native logger; connection work happens in init().
        NativeLogger.initNativeLogger();
    }
    /**
     * IPmmProvider interface
     */
    @Override
    public int init(String connectionString) {
        //For debug
        logger.log("JMXPMCore::init()");
        // The connection string is logged in full, including any password it carries.
        logger.log("connectionString = " + connectionString);
        
        logger.log("instance = " + this);

        // Parsing of connection map.
        // If Map is not initialized from alternative constructor (in IPmmProvider interface-based case for example), assume that this is JNI specific, and parse
        // connectionString
        if (this.connectionMap == null) {
            // Map is created only once; a second init(String) on the same instance reuses the
            // already parsed map.
            this.connectionMap = new HashMap<String, String>();

            // Splits "host=h;port=9999" into {host=h, port=9999}. Empty segments between ";;" are
            // skipped. A segment without "=" makes nextToken throw NoSuchElementException. For
            // "a=b=c" only "b" is kept as the value.
            StringTokenizer tokens = new StringTokenizer(connectionString, ";");
            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken();
                StringTokenizer st = new StringTokenizer(token, "=");
                String key = st.nextToken();
                String value = st.nextToken();
                this.connectionMap.put(key, value);
            }
        }
        
        // The JNI path and the map-based path converge here, so all validation and discovery live
        // in init().
        return init();
    }

    @Override
    public int init() {
        // Returns before any jmanage setup, so a failed check leaves context and mbeanService
        // null.
        if (!MiscUtils.checkMinimalRequiredSettings(connectionMap))
        {
            logger.log("Some of required settings not available. Stopping.");
            return ReturnCodes.REQUIRED_SETTINGS_NOT_AVAILABLE;
        }
        context = new ServiceContextImpl();

        HashMap<String, String> moduleConfiguration = new HashMap<String, String>();

        // Initialize jmanage facility
        ServiceFactory.init(ServiceFactory.MODE_LOCAL);

        // The jmanage service factory must be initialised in local mode before this service is
        // obtained.
        mbeanService = ServiceFactory.getMBeanService();

        // serverType is matched by substring below, so any name containing a supported type string
        // selects that type.
        serverType = connectionMap.get("servertype");

        // Path of folder containing PMI-JMX counters and filters; form from PMM
        filterFilePath = connectionMap.get("pmm-extensions-dir");
        filterFileName = connectionMap.get("filter-filename");

        // Default name follows serverType: a server type "X" gives "JMX-X-FilterSettings.ini" in
        // filterFilePath.
        if (filterFileName == null) {
            filterFileName = "JMX-" + serverType + "-FilterSettings.ini";
        }

        // Choose correct application server type
        if (serverType.indexOf("JBoss") >= 0) 
        {
            // Branches are tested in order with indexOf, so the first type string found in
            // serverType decides the mode. This branch returns early when the listed class is not
            // on the classpath.
            boolean result = MiscUtils
                    .checkPackagesClasses(new String[] { "org/jboss/jmx/adaptor/rmi/RMIAdaptor.class" });
            if (!result)
            {
                return ReturnCodes.REQUIRED_LIBRARY_NOT_FOUND;
            }
            context.setAppServerType("jboss");
        } 
        else if (serverType.indexOf("WebSphere") >= 0) 
        {
            // All three entries (two classes and one package path) must be found before
            // credentials are attached. Login and password are also passed as a jmanage User, not
            // only in moduleConfiguration.
            boolean result = MiscUtils.checkPackagesClasses(new String[] {"com/ibm/websphere/management/AdminClient.class", "com/ibm/ws/pmi/j2ee/", "com/ibm/CORBA/iiop/ObjectURL.class" });

            if (!result)
            {
                return ReturnCodes.REQUIRED_LIBRARY_NOT_FOUND;
            }
            String login = connectionMap.get("login");
            String password = connectionMap.get("password");

            User user = new User();
            user.setUsername(login);
            user.setPlaintextPassword(password);
            context.setUser(user);
            context.setAppServerType("websphere");
        } 
        else if (serverType.indexOf("Tomcat") >= 0) 
        {
            // Several server types share the generic "jsr160" mode and differ only in which filter
            // file they load.
            context.setAppServerType("jsr160");
        } 
        else if (serverType.indexOf("JSR-160 Enabled Server") >= 0) 
        {
            context.setAppServerType("jsr160");
        } 
        else if (serverType.indexOf("Geronimo") >= 0) 
        {
            context.setAppServerType("jsr160");
            filterFilePath = connectionMap.get("pmm-extensions-dir");
        } 
        else if (serverType.indexOf("LiveCycle") >= 0) 
        {
            context.setAppServerType("jsr160");
            filterFilePath = connectionMap.get("pmm-extensions-dir");

        } 
        else if (serverType.indexOf("WebLogic") >= 0) 
        {
            context.setAppServerType("weblogic");
            filterFilePath = connectionMap.get("pmm-extensions-dir");
        } 
        else if (serverType.indexOf("SAP") >= 0) 
        {
            MiscUtils
                    .checkPackagesClasses(new String[] {
                            "com/sap/jmx/remote/JmxConnectionFactory.class",

                            "com/sap/engine/services/jmx/connector/p4/ConnectorFactory.class",
                            "com/sap/exception/io/SAPIOException.class",
                            "com/sap/tc/logging/Formatter.class" });
            context.setAppServerType("sap");
            filterFilePath = connectionMap.get("pmm-extensions-dir");
        } 
        else 
        {
            // Any server type matching none of the branches ends init() before a connection is
            // attempted.
            logger.error("Not supported type of AS = " + serverType);
            return ReturnCodes.SERVER_NOT_SUPPORTED;
        }

        logger.log("filterFilePath = " + filterFilePath);
        // Sets the jmanage.root system property only if it is not already set, so it must run
        // before jmanage reads that property.
        JMXPMCoreHelper.initJmanageRoot(connectionMap);

        // host and port feed both moduleConfiguration and the URL placeholders below.
        String host = connectionMap.get("host");
        String port = connectionMap.get("port");
        String jndiPath = connectionMap.get("jndi-path");
        String jmxServiceUrl = connectionMap.get("jmx-service-url");
        String login = connectionMap.get("login");
        String password = connectionMap.get("password");

        moduleConfiguration.put("host", host);
        moduleConfiguration.put("port", port);

        // "jmxrmi" is used when no JNDI path is given; it fills {jndipath} in the URL.
        if (jndiPath == null) {
            jndiPath = "jmxrmi";
        }

        moduleConfiguration.put("jndi-path", jndiPath);

        if (jmxServiceUrl == null) {
            jmxServiceUrl = "service:jmx:rmi:///jndi/rmi://{host}:{port}/{jndipath}";
        }
        jmxServiceUrl = jmxServiceUrl.replaceAll("\\{host\\}", host);
        jmxServiceUrl = jmxServiceUrl.replaceAll("\\{port\\}", port);
        jmxServiceUrl = jmxServiceUrl.replaceAll("\\{jndipath\\}", jndiPath);

        moduleConfiguration.put("jmx-service-url", jmxServiceUrl);

        // Credentials are added only when present, so anonymous connections carry no login or
        // password keys.
        if (login != null)
        {
            moduleConfiguration.put("login", login);
        }

        if (password != null)
        {
            moduleConfiguration.put("password", password);
        }
        // Every jmanage call below uses this configuration through context.
        context.setModuleConfiguration(moduleConfiguration);

        // Show tree and return after closing it
        String showTree = connectionMap.get("show-tree");
        // The tree viewer blocks until closed, then init() continues with the normal probe and
        // discovery.
        if (showTree != null && showTree.equalsIgnoreCase("true")) {
            TreeViewer.showJMXTree(mbeanService, context);
            logger.log("tree closed");
            
        }
        List mbeanDataList = null;
        // The probe queries an MBean name that should not exist. A good connection returns an
        // empty list, and any thrown error is classified below.
        try {
            // Try to connect to Probe to see if connection is ok. If no
            // NoClassDefFoundError or jmanage errors appeared, will assume that
            // all is OK
            mbeanDataList = mbeanService.queryMBeans(context, "Z:Z=You-Will-Never-Find-Such-MBean");
        } catch (Throwable t) {
            // Walks the whole cause chain: a NoClassDefFoundError at any depth means a missing
            // library, and anything else is a generic connection error.
            Throwable cause = t;
            while (cause != null) {

                if (cause instanceof NoClassDefFoundError) {
                    logger.error("Required Library not found :" + cause.getMessage(), t);
                    logger.showError("Required Library not found :" + cause.getMessage(), t);
                    return ReturnCodes.REQUIRED_LIBRARY_NOT_FOUND;
                }
                cause = cause.getCause();
            }
            logger.error("Connection error", t);
            logger.showError("Connection Error", t);
            return ReturnCodes.UNKNOWN_ERROR;
        }

        // A non-empty result would mean the dummy pattern matched something, which is treated as a
        // failed initialisation.
        if (mbeanDataList.size() == 0) {
            logger.log("INITIALIZATION FINISHED SUCCESSFULLY");
        } else {
            logger.log("INITIALIZATION FINISHED UNSUCCESSFULLY");
            return ReturnCodes.UNKNOWN_ERROR;
        }

        // Discovery runs only after the probe succeeded, so objectsMap is built over a working
        // connection.
        int result = discoveryMBeans();

        if (result != ReturnCodes.OK) {
            logger.log("DISCOVERY FINISHED UNSUCCESSFULLY. Result Code:" + result);
            return result;
        }

        logger.log("DISCOVERY FINISHED SUCCESSFULLY");
        return ReturnCodes.OK;

    }

    /**
     * Loads the filter, builds objectsMap, then checks each object's request and counters against
     * the live server. Entries that fail are removed, so objectsMap ends with only counters that
     * could be read or found.
     */
    private int discoveryMBeans() {
        logger.log("JMXPMCore::discoveryMBeans");

        // Try read filter file
        Ini ini = null;

        // Add for general JMX support
        File iniFile = new File(this.filterFilePath, this.filterFileName);
        // isFile() is false for a missing path and for a directory. Only the generic type "JSR-160
        // Enabled Server" may go on without a filter; every other type stops here.
        if (!iniFile.isFile()) {
            if (serverType.indexOf("JSR-160 Enabled Server") < 0) {
                logger.error("INI file " + this.filterFileName + " not found.");
                return ReturnCodes.REQUIRED_INI_FILE_NOT_FOUND;
            } else {
                logger.log("General JMX ini file not found. Not using filter.");
            }
        } else {
            try {
                // try-with-resources closes the reader even if INI parsing throws.
                try (FileReader reader = new FileReader(iniFile)) {
                    ini = new Ini(reader);
                }
            } catch (InvalidFileFormatException e) {
                logger.error("Error during INI file parsing: " + e.getMessage(), e);
                return ReturnCodes.UNKNOWN_ERROR;
            } catch (FileNotFoundException e) {
                logger.log("INI file " + this.filterFileName + " not found.");
                return ReturnCodes.REQUIRED_INI_FILE_NOT_FOUND;
            } catch (IOException e) {
                logger.error("IOException occured while parsing INI file " + this.filterFileName + ".", e);
                return ReturnCodes.UNKNOWN_ERROR;
            }
            logger.log("Filter file  = " + iniFile.getAbsolutePath());
        }

        // ini is null only when the generic type had no filter file, so that case alone scans
        // every MBean.
        if (ini == null)
        // Use all MBeans with readable numeric attributes
        {
            objectsMap = JMXPMCoreHelper.buildFullObjectsMap(mbeanService, context);
        } else {
            objectsMap = MiscUtils.parseIniFile(ini);
        }

        // If objectsMap is empty, it means, that no counters was found. PMM
        // must not monitor it;
        if (objectsMap == null || objectsMap.isEmpty()) {
            logger.log("No Counters found.");
            return ReturnCodes.NO_OBJECTS_COUNTERS_FOUND;
        }
        // Checking querys of each Object on exsisting and correctness
        MiscUtils.removeEmptyObjects(objectsMap);

        // Each object's request must match exactly one MBean; it.remove() drops the entry through
        // the key-set iterator, which is safe while iterating.
        Iterator it = objectsMap.keySet().iterator();

        while (it.hasNext()) {
            String key = (String) it.next();
            ObjectBeanMap obm = objectsMap.get(key);

            String request = obm.getRequest();
            Set objectNameSet = mbeanService.queryNames(context, request);

            // Zero matches and several matches are both rejected, because value reads later use
            // only the first name.
            if (objectNameSet.isEmpty() || objectNameSet.size() > 1) {
                logger.log("Request '" + request + "' retuns empty or >1 objects. Skipping.");
                logger.log("size = " + objectNameSet.size());
                it.remove();
            } else {
                Iterator aloneObjIt = objectNameSet.iterator();

                ObjectName name = (ObjectName) aloneObjIt.next();
                Map<String, String> descriptionsMap = new HashMap<String, String>();
                // interate over list of counters
                Map<String, String> counters = obm.getCounters();
                Iterator<String> countersIt = counters.keySet().iterator();
                while (countersIt.hasNext()) {
                    String counterKey = countersIt.next();
                    String value = counters.get(counterKey);

                    // A value without ":" is a plain attribute name. Others are "attr:field" for
                    // CompositeData or "attr:stat:field" / "stat:field" for J2EE Stats.
                    if (value.indexOf(":") == -1) {
                        // special for non-complex items
                        MBeanInfo info = mbeanService.getMBeanInfo2(context, name);
                        MBeanAttributeInfo[] attrs = info.getAttributes();
                        if (!checkPlainAttribute(attrs, value)) {
                            countersIt.remove();
                            logger.log("REMOVE counterKey = " + counterKey);
                        }

                        continue;
                    } else {
                        // check value retrieval, and retrive description
                        try {
                            // The value is read first, so a counter whose value cannot be read is
                            // removed before a description is looked up.
                            getComplexAttributeValue(name, value);
                            String description = getComplexAttributeDescription(name, value);
                            descriptionsMap.put(counterKey, description);
                        } catch (Exception e) {
                            String errorMsg = "Failed for Object = " + key + ", attribName = " + value
                                    + ". Skip it.";
                            logger.error(errorMsg, e);
                            countersIt.remove();
                        }
                    }

                }

                // Replaces the descriptions map, which ends up holding entries only for complex
                // counters that passed the read.
                obm.setDescriptions(descriptionsMap);
            }

        }

        // Removing objects without counters
        MiscUtils.removeEmptyObjects(objectsMap);

        // After the second removeEmptyObjects, objects whose counters were all removed are gone.
        // This loop only logs what remains.
        it = objectsMap.keySet().iterator();

        while (it.hasNext()) {
            String key = (String) it.next();
            ObjectBeanMap obm = objectsMap.get(key);
            Map counters = obm.getCounters();

            logger.log("ObjectUIName = " + obm.getObjectUIName() + ", counters size = " + counters.size());
            logger.log("Counters = " + counters);

        }
        logger.log("JMXPMCore::discoveryMBeans finished");
        return ReturnCodes.OK;
    }

    // getHostObjList() Returns host object list of JMX monitoring module
    @Override
    public String[] getHostObjList() {
        // Order follows objectsMap iteration order, and the array length equals the number of
        // discovered objects.
        Iterator<String> it = objectsMap.keySet().iterator();
        String[] result = new String[objectsMap.size()];

        int i = 0;
        while (it.hasNext()) {
            String key = it.next();
            ObjectBeanMap obm = objectsMap.get(key);
            String objUIName = obm.getObjectUIName();
            logger.log("getHostObjList: add to result objUIName = " + objUIName);
            result[i] = objUIName;
            i++;
        }

        return result;
    }

    /**
     * True if any readable attribute has exactly this name; an empty attribute array gives false.
     */
    private boolean checkPlainAttribute(MBeanAttributeInfo[] attrs,
            String value) {
        boolean attribAvailable = false;

        for (int j = 0; j < attrs.length; j++) {
            if (attrs[j].isReadable() && attrs[j].getName().equals(value)) {
                attribAvailable = true;
            }
        }

        return attribAvailable;
    }

    // getCounters() returns all Counter UI Names by Object UI Name
    @Override
    public String[] getCounters(String object) {
        // The object must be a key of objectsMap; the result holds the counter keys (UI names) in
        // map iteration order.
        logger.log("JMXPMCore::getCounters object = " + object);
        ObjectBeanMap obm = objectsMap.get(object);
        Map<String, String> counters = obm.getCounters();
        String[] result = new String[counters.size()];

        Iterator<String> it = counters.keySet().iterator();
        int i = 0;
        while (it.hasNext()) {
            String uiName = it.next();
            result[i] = uiName;
            logger.log("uiName = " + uiName);
            i++;
        }

        return result;
    }

    /**
     * Returns counter description by Object UI Name and Counter UI Name
     * 
     * @param objectUIName
     *            - Object UI Name
     * @param counterUIName
     *            - Counter UI Name
     * @return - Counter description
     */
    @Override
    public String getExplanation(String objectUIName, String counterUIName) {
        // Returns null for an unknown object, and also for plain counters, which have no
        // description entry.
        ObjectBeanMap obm = objectsMap.get(objectUIName);

        if (obm == null) {
            logger.error("getExplanation: Cannot find object:" + objectUIName + ", " + counterUIName);
            return null;
        }

        Map<String, String> descriptions = obm.getDescriptions();
        return descriptions.get(counterUIName);
    }

    @Override
    public String[] getMBeanValue(String object, String[] uiCounterNames) {

        // The request is re-run on every call, so the value comes from whichever MBean currently
        // matches; only the first name returned is read.
        ObjectBeanMap obm = objectsMap.get(object);

        if (obm == null) {
            logger.error("Object '" + object + "' not found in object list");
            return null;
        }

        String request = obm.getRequest();

        Set objectNameSet = null;
        try {
            objectNameSet = mbeanService.queryNames(context, request);
        } catch (Exception e) {
            logger.error("Exception while retrieving MBeans from remote server. serverType = " + serverType, e);
            return null;
        }
        // At least one MBean is expected to be returned here

        Iterator aloneObjIt = objectNameSet.iterator();
        ObjectName name = (ObjectName) aloneObjIt.next();

        // A HashSet collects the results, so order in the returned array is unspecified. Counters
        // that fail are logged and left out rather than failing the whole call.
        Set<String> temp = new HashSet<String>();

        // Each UI name is mapped to its attribute spec through the object's counters map; the ":"
        // test selects the plain or complex reader as in discovery.
        for (int i = 0; i < uiCounterNames.length; i++) {
            String uiCounterName = uiCounterNames[i];
            Map<String, String> counters = obm.getCounters();

            String attribName = counters.get(uiCounterName);
            if (attribName.indexOf(":") == -1) {
                // SIMPLE attribute
                try {
                    double value = getPlainAttributeValue(name, attribName);

                    // A double joined to a string gives text such as "Active=12.0" for a value of
                    // 12.
                    String result = uiCounterName + "=" + value;

                    temp.add(result);

                } catch (Exception e) {
                    String errorMsg = "Failed to get value for Object = " + object + ", attribName = " + uiCounterName + ". Skip it."+e.toString();

                    logger.error(errorMsg, e);
                }
            } else {
                // Complex attribute
                try {

                    double value = getComplexAttributeValue(name, attribName);
                    String result = uiCounterName + "=" + value;
                    temp.add(result);

                } catch (Exception e) {
                    String errorMsg = "Failed to get value for Object = " + object + ", attribName = " + uiCounterName
                            + ". Skip it.";

                    logger.error(errorMsg, e);
                }
            }

        }
        String[] result = new String[temp.size()];
        temp.toArray(result);

        logger.debug("JMXPMCore::getMBeanValue return = " + temp);
        return result;
    }

    /**
     * Numeric wrapper types are widened to double. A String is parsed as an int, so "42" yields
     * 42.0 and "4.2" raises an exception. Any other type raises an exception, which callers log
     * and skip.
     */
    private double getPlainAttributeValue(ObjectName name, String attribName)
            throws Exception {
        Object o = mbeanService.getAttribute(context, name, attribName);

        if (o instanceof Byte) {
            return ((Byte) o).byteValue();
        }

        if (o instanceof Short) {
            return ((Short) o).shortValue();
        }

        if (o instanceof Integer) {
            return ((Integer) o).intValue();
        }
        if (o instanceof Long) {
            return ((Long) o).longValue();
        }

        if (o instanceof Float) {
            return ((Float) o).floatValue();

        }
        if (o instanceof Double) {
            return ((Double) o).doubleValue();
        }

        if (o instanceof char[]) {
            logger.log("getPlainAttributeValue: Char !!!");

            String errorMsg = "Attribute '" + attribName + "' not found";
            logger.error(errorMsg);
            throw new Exception(errorMsg);

        }

        if (o instanceof String) {
            try {
                return Integer.parseInt((String) o);
            } catch (NumberFormatException nfe) {
                throw new Exception("Cannot convert String value to integer", nfe);
            }
        }

        throw new Exception("Cannot handle value of type " + o.getClass().getName());

    }

    /**
     * For CompositeData, "attr:key" returns the numeric item. For a Stats attribute, the third
     * token names the field and the second names the statistic. If the first read fails or yields
     * another type, the MBean's "stats" attribute is searched for a statistic named by the first
     * token.
     */
    private double getComplexAttributeValue(ObjectName name, String attribName)
            throws Exception {

        StringTokenizer st = new StringTokenizer(attribName, ":");
        String implemnName = st.nextToken();
        String counterName = st.nextToken();
        Stats stats = null;

        try {
            Object o = mbeanService.getAttribute(context, name, implemnName);
            if (o instanceof CompositeData) {
                CompositeData cd = (CompositeData) o;
                Object value = cd.get(counterName);
                // A non-Number item falls through to the "stats" fallback with the original token
                // meanings.
                if (value instanceof Number) {
                    logger.debug("Got " + attribName + ", value:" + value);
                    return ((Number) value).doubleValue();
                }
            } else if (o instanceof Stats) {
                stats = (Stats) o;
                implemnName = counterName;
                counterName = st.nextToken();
            } else {
                logger.warn("Unexpected type for complex object:" + o.getClass().toString());
            }
        } catch (Exception e) {
            logger.warn("Error getting attribute. Trying as 'stats'", e);
        }
        if (stats == null) {
            stats = (Stats) mbeanService.getAttribute(context, name, "stats");
        }
        Statistic[] statistic = stats.getStatistics();

        if (statistic.length == 0) {
            logger.log("No statistics available for MBean = " + name.getCanonicalName() + ", attribute = '" + attribName + "'");
        }

        // Returns from the first statistic whose name matches and whose type supports the field.
        // Count fits CountStatistic; Current fits the range types; Count, MaxTime, MinTime and
        // TotalTime fit TimeStatistic. Anything else reaches the exception at the end.
        for (int i = 0; i < statistic.length; i++) {
            if (statistic[i].getName().equals(implemnName)) {
                // Choose value for needed counter
                if (statistic[i] instanceof CountStatistic) {
                    if (counterName.equals("Count")) {

                        return ((CountStatistic) statistic[i]).getCount();
                    }
                } else if (statistic[i] instanceof BoundedRangeStatistic) {
                    if (counterName.equals("Current")) {
                        return ((BoundedRangeStatistic) statistic[i]).getCurrent();
                    }
                } else if (statistic[i] instanceof RangeStatistic) {
                    if (counterName.equals("Current")) {
                        return ((RangeStatistic) statistic[i]).getCurrent();
                    }
                } else if (statistic[i] instanceof TimeStatistic) {
                    if (counterName.equals("Count")) {
                        return ((TimeStatistic) statistic[i]).getCount();
                    }
                    if (counterName.equals("MaxTime")) {
                        return ((TimeStatistic) statistic[i]).getMaxTime();
                    }
                    if (counterName.equals("MinTime")) {
                        return ((TimeStatistic) statistic[i]).getMinTime();
                    }
                    if (counterName.equals("TotalTime")) {
                        return ((TimeStatistic) statistic[i]).getTotalTime();
                    }

                }
            }
        }

        throw new Exception("Attribute '" + attribName + "' not found");

    }

    /**
     * Uses the same token rules and fallback as getComplexAttributeValue. For CompositeData it
     * joins the type description with the item's description. For Stats it returns the matching
     * statistic's description plus its unit, ignoring the field token.
     */
    private String getComplexAttributeDescription(ObjectName name,
            String attribName) {
        StringTokenizer st = new StringTokenizer(attribName, ":");
        String implemnName = st.nextToken();
        String counterName = st.nextToken();

        String result = null;

        Stats stats = null;
        try {
            Object o = mbeanService.getAttribute(context, name, implemnName);

            if (o instanceof CompositeData) {
                CompositeData cd = (CompositeData) o;
                return cd.getCompositeType().getDescription() + " " + cd.getCompositeType().getDescription(counterName);
            } else if (o instanceof Stats) {
                stats = (Stats) o;
                implemnName = counterName;
                counterName = st.nextToken();
            } else {
                logger.warn("Unexpected type for complex object:" + o.getClass().toString());
            }

        } catch (Exception e) {
            logger.warn("Error getting attribute. Trying as 'stats'", e);
        }
        if (stats == null) {
            stats = (Stats) mbeanService.getAttribute(context, name, "stats");
        }

        Statistic[] statistic = stats.getStatistics();
        for (int i = 0; i < statistic.length; i++) {
            if (statistic[i].getName().equals(implemnName)) {
                String description = statistic[i].getDescription();
                String unit = statistic[i].getUnit();
                return description + ", unit = " + unit;
            }
        }
        // Returned when no statistic name matches, so discovery still stores a description string.
        return "No description found";

    }

    /**
     * Does no work and always reports OK; objectsMap is rebuilt only by init().
     */
    @Override
    public int refresh()
    {
        return ReturnCodes.OK;
    }
}
