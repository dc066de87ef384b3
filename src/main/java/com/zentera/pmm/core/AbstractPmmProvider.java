/*
 * Base for data providers: init optionally loads an INI filter file, subclasses push values into
 * the shared hostObjects map, and the query methods read from that map. A counter added without a
 * host object is assigned to an INI section, either because the section lists it as a key or
 * because it matches the section's GROUP regular expression. Without an INI file, all such
 * counters go to "Default". Subclass init should call this init first, since it sets or resets the
 * loaded file.
 */
package com.zentera.pmm.core;

import com.zentera.pmm.jmxpm.JMXPMConstants.ReturnCodes;
import com.zentera.pmm.jmxpm.NativeLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;

public abstract class AbstractPmmProvider implements IPmmProvider {
    protected NativeLogger logger;
    protected Map<String, String> connectionMap;
    /**
     * Host object name to a map of counter name to value text; getHostObjList and getCounters
     * return its keys.
     */
    protected Map<String, Map<String, String>> hostObjects;
    private Ini ini;
    /**
     * Cache of counter name to assigned INI section, separate from the per-host maps of the same
     * name.
     */
    private Map<String, String> countersMap;
    /**
     * Counter name to the non-empty INI value of its key, read by getExplanation.
     */
    private Map<String, String> explanationMap;

    public AbstractPmmProvider(Map<String, String> connectionMap) {
        logger = NativeLogger.getLogger();
        this.connectionMap = connectionMap;
        this.hostObjects = new HashMap<>();
        countersMap = new HashMap<>();
        explanationMap = new HashMap<>();
    }

    @Override
    @SuppressWarnings("OverlyStrongTypeCast")
    public int init() {
        // When pmm-extensions-dir is absent, File uses the file name as a path on its own. The
        // default name is the class's simple name plus "-FilterSettings.ini", e.g.
        // CloudWatchPmmProvider-FilterSettings.ini.
        final String filterFilePath = connectionMap.get("pmm-extensions-dir");
        String filterFileName = connectionMap.get("filter-filename");
        if (filterFileName == null) {
            filterFileName = getBaseName() + "-FilterSettings.ini";
        }
        // Reset so that a later init without a file does not keep sections from an earlier load.
        ini = null;

        File iniFile = new File(filterFilePath, filterFileName);
        // A missing file is not an error; the provider then runs without filtering.
        if (!iniFile.isFile()) {
            logger.debug("Ini file not used. Not found:" + iniFile);
            return ReturnCodes.OK;
        }

        try {
            try (FileReader reader = new FileReader(iniFile)) {
                ini = new Ini(reader);
            }
        } catch (InvalidFileFormatException e) {
            logger.error("Error during INI file parsing: " + e.getMessage(), e);
            return ReturnCodes.UNKNOWN_ERROR;
        } catch (FileNotFoundException e) {
            logger.log("INI file " + filterFileName + " not found.");
            return ReturnCodes.REQUIRED_INI_FILE_NOT_FOUND;
        } catch (IOException e) {
            logger.error("IOException occured while parsing INI file " + filterFileName + ".", e);
            return ReturnCodes.UNKNOWN_ERROR;
        }

        logger.log("Filter file  = " + iniFile);
        return ReturnCodes.OK;
    }

    /**
     * Removes only the values; the counter-to-section cache is kept.
     */
    protected void clear() {
        hostObjects.clear();
    }

    /**
     * Locale.US keeps '.' as the decimal separator so the text passes isNumber, and "%1f" prints
     * six decimals, e.g. 3 becomes "3.000000".
     */
    protected void addValue(String hostObj, String counter, Number value) {
        addValue(hostObj, counter, String.format(Locale.US, "%1f", value.doubleValue()));
    }

    protected void addValue(String hostObj, String counter, String value) {
        if (hostObj == null) {
            // hostObj not found, happens if the object was filtered out from the ini file
            return;
        }

        // Non-numeric values are dropped without notice; a later value for the same counter
        // replaces the earlier one.
        if (AbstractPmmProvider.isNumber(value)) {
            Map<String, String> countersMap = hostObjects.get(hostObj);
            if (countersMap == null) {
                countersMap = new HashMap<>();
                hostObjects.put(hostObj, countersMap);
            }

            countersMap.put(counter, value);
        }
    }

    /**
     * Unlike addValue, values are stored without the numeric check, and an empty map does not
     * create a host entry.
     */
    protected void addValues(String hostObj, Map<String, String> values) {
        if (hostObj == null) {
            // hostObj not found, happens if the object was filtered out from the ini file
            return;
        }

        if (values.size() == 0) {
            return;
        }

        Map<String, String> countersMap = hostObjects.get(hostObj);
        if (countersMap == null) {
            countersMap = new HashMap<>();
            hostObjects.put(hostObj, countersMap);
        }

        countersMap.putAll(values);
    }

    protected void addValue(String counter, String value) {
        addValue(getCounterHostObj(counter), counter, value);
    }

    protected void addValue(String counter, Number value) {
        addValue(getCounterHostObj(counter), counter, String.format(Locale.US, "%1f", value.doubleValue()));
    }

    /**
     *  Find in which hostObj the counter reside in
     */
    @SuppressWarnings("unchecked")
    private String getCounterHostObj(String counter) {
        if (ini == null) {
            return "Default";
        }

        String hostObj = countersMap.get(counter);
        if (hostObj != null) {
            // we already found this one
            return hostObj;
        }

        // Sections are tried in file order, each first by exact key and then by GROUP, so an
        // earlier section's GROUP wins over a later section's exact key. matches() must cover the
        // whole counter name.
        for (Ini.Section section : ini.values()) {
            String explanation = section.get(counter);
            if (explanation != null) {
                hostObj = section.getName();
                countersMap.put(counter, hostObj);
                if (!explanation.isEmpty()) {
                    explanationMap.put(counter, explanation);
                }
                logger.debug("Counter '" + counter + "' associated with '" + hostObj + "'. " + explanation);
                return hostObj;
            }

            final String groupExpression = section.get("GROUP");
            if (groupExpression != null && counter.matches(groupExpression)) {
                hostObj = section.getName();
                countersMap.put(counter, hostObj);
                logger.debug("Counter '" + counter + "' matched to '" + hostObj + "'. " + explanation);
                return hostObj;
            }
        }

        // A counter that matches no section maps to null, so addValue discards it.
        countersMap.put(counter, null);
        return null;
    }

    protected String getBaseName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public String[] getHostObjList() {
        final Set<String> keySet = hostObjects.keySet();
        logger.log("Hosts: " + keySet);
        return keySet.toArray(new String[keySet.size()]);
    }

    @Override
    public String[] getCounters(String hostObj) {
        final Map<String, String> countersMap = hostObjects.get(hostObj);
        final Set<String> keySet = countersMap.keySet();
        return keySet.toArray(new String[keySet.size()]);
    }

    @Override
    public String getExplanation(String objectUIName, String counterUIName) {
        String explanation = explanationMap.get(counterUIName);
        // A counter without an INI explanation is explained by its own name.
        if (explanation == null && explanation != "") {
            explanation = counterUIName;
        }
        return explanation;
    }

    @Override
    public String[] getMBeanValue(String hostObj, String[] uiCounterNames) {
        // A set, so duplicate names collapse and the returned order need not follow the input.
        Set<String> returnSet = new HashSet<>();
        final Map<String, String> countersMap = hostObjects.get(hostObj);
        if (countersMap == null || countersMap.isEmpty()) {
            logger.log("no values for " + hostObj);
            return new String[0];
        }

        for (String counterName : uiCounterNames) {
            final String value = countersMap.get(counterName);
            if (value != null) {
                logger.debug("Adding " + counterName + "=" + value);
                returnSet.add(counterName + "=" + value);
            } else {
                logger.debug(counterName + " has null value; ignoring");
            }
        }
        return returnSet.toArray(new String[returnSet.size()]);
    }

    /**
     * Accepts anything Double.parseDouble takes, such as "NaN", "1e3" or surrounding spaces, but
     * not an empty string.
     */
    private static boolean isNumber(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Null when no INI file was loaded.
     */
    public Ini getIni() {
        return ini;
    }
}
