/*
 * Stands in for the native monitoring module behind JMXPMJniInterface. It parses and checks a
 * connection string, then answers object, counter and value queries with fixed names and generated
 * numbers instead of contacting a server. Each call is written to a per-instance log file opened
 * in the constructor. The query methods do not check that init ran first.
 */
package com.zentera.pmm.jmxpm;

import com.zentera.pmm.jmxpm.JMXPMConstants.ReturnCodes;
import com.zentera.pmm.jmxpm.common.JMXPMJniInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class participates as a stub for native module.
 * 
 *
 */
public class JMXPMCoreMockup implements JMXPMJniInterface {
	
	/**
	 * Shared across getMBeanValue calls and each counter value consumes one number, so a first
	 * call with two counters yields 0 and 1 and the next call yields 2 and 3.
	 */
	int currentValue = 0;
	private boolean nativeLoggerInitialized = false;
	/**
	 * The millisecond timestamp suffix gives each instance its own log file, unless two instances
	 * are created in the same millisecond.
	 */
	private String logFileName = "V:/wlperfmonitor50/ALL/PMJMX/PMJMX-Java/logs/JMXPMCoreMockup-"
			+ System.currentTimeMillis() + ".log";
	private String logFileNameErr;
	/**
	 * Field initializers run in declaration order, so logFileName is already set here.
	 */
	File file = new File(logFileName);
	BufferedWriter out ;
	
	public void initNativeLogger() {
	}
	
	private native void WlTraceMsg(String string);

	 public JMXPMCoreMockup() {
		try {
			// FileWriter creates or truncates the file; if that fails, out stays null and every
			// later write is dropped.
			out = new BufferedWriter(new FileWriter(file));
		} catch (IOException e) {
			e.printStackTrace();
		}
		  write("JMXPMCoreMockup()");
	 }
	
	private void write(String string) {
		if (out == null) {
			// the log file could not be opened
			return;
		}
		try {
			// Each entry gets a CRLF ending and is flushed at once, so the log stays complete even
			// if the writer is never closed.
			out.write(string);
			out.write("\r\n");
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	 public int init(String connectionString) {
		write("JMXPMCoreMockup init()" );
		write("connectionString = " + connectionString);
		write("instance = " + this);
		Map<String, String> connectionMap = new HashMap<String, String>();
		// Splits on ';' then '=': "host=localhost;port=9999;" gives {host=localhost, port=9999}. A
		// token without '=' maps to "", text after a second '=' is dropped, a repeated key keeps
		// its last value, and StringTokenizer skips the empty token after a trailing ';'.
		StringTokenizer tokens = new StringTokenizer(connectionString, ";");
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			StringTokenizer st = new StringTokenizer(token, "=");
			String key = st.nextToken();
			String value = st.hasMoreTokens() ? st.nextToken() : "";
			connectionMap.put(key, value);
		}

		// Only the presence of keys is checked, so an empty value such as "port=" still passes.
		boolean minimalRequiredSettingsAvailable = MiscUtils.checkMinimalRequiredSettings(connectionMap);
		if (!minimalRequiredSettingsAvailable) {
			write("Some of required settings not available. Stopping." );
			return ReturnCodes.REQUIRED_SETTINGS_NOT_AVAILABLE;
		}
		 
		write("init() successful");
		return ReturnCodes.OK;
	}
	

	 public String[] getHostObjList() {
		 
		String[] str = {"Object-1", "Object-2"};
		write("getHostObjList str = " + str);
		return str;
	}

	 public String[] getCounters(String str) {
		write("getCounters object = " + str);
		String[] counters = {"Counter-1", "Counter-2"};
		write("getCounters str = " + counters);
		return counters;
	}

	 public String[] getMBeanValue(String object, String[] uiCounterNames) {
		write("JMXPMCoreMockup::getMBeanValue entered, object = " + object);
		System.out.println("JMXPMCoreMockup::getMBeanValue entered");
		System.out.println("JMXPMCoreMockup::getMBeanValue entered, object = " + object);
		System.gc();
		
		// Each entry is "name=number" with a fresh number, so no two entries collide and the set
		// holds one entry per input name.
		Set<String> temp = new HashSet<String>();
		for (int i = 0; i < uiCounterNames.length; i++) {
			String uiCounterName = uiCounterNames[i];
			StringBuilder result = new StringBuilder();
			result.append(uiCounterName).append("=").append(currentValue);
			temp.add(result.toString());
			currentValue++;
		}
		
		// The copy follows HashSet iteration order, not the order of uiCounterNames, so callers
		// pairing values with names have to read the name before '='.
		String[] result = new String[temp.size()];
		int i = 0;
		for (Iterator it = temp.iterator(); it.hasNext();) {
			String res = (String) it.next();
			result[i] = res;
			i++;
		}
		
		write("JMXPMCoreMockup::getMBeanValue return = " + temp);
		return result;
	}

	public String getExplanation(String objectUIName, String counterUIName) {
		return "test explanation";
	}
	

}
