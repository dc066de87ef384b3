/*
 * Turns a semicolon-separated connection string into a settings map, creates the provider named by
 * pmm_provider, and forwards every later call to it. init must run before the other methods, since
 * they all use the provider it creates. Each forwarding method logs any failure and rethrows it as
 * PmmException. Connection strings are logged only after credential values are masked.
 */
package com.zentera.pmm.core;

import com.zentera.pmm.aws.CloudWatchPmmProvider;
import com.zentera.pmm.db.Db2PmmProvider;
import com.zentera.pmm.db.MySqlPmmProvider;
import com.zentera.pmm.db.OraclePmmProvider;
import com.zentera.pmm.db.PostgresPmmProvider;
import com.zentera.pmm.http.HttpPmmProvider;
import com.zentera.pmm.jmxpm.JMXPMConstants.ReturnCodes;
import com.zentera.pmm.jmxpm.JMXPMCore;
import com.zentera.pmm.jmxpm.NativeLogger;
import com.zentera.pmm.nagios.NagiosPmmProvider;
import com.zentera.pmm.newrelic.NewRelicPmmProvider;
import com.zentera.pmm.rstat.RstatPmmProvider;
import com.zentera.pmm.ssh.SSHPmmProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

@SuppressWarnings("UnusedDeclaration")
public class RootPmmProvider {
	private NativeLogger logger;
	private Map<String, String> connectionMap;
	private IPmmProvider delegateProvider;

	public RootPmmProvider() {
		super();
		logger = NativeLogger.getLogger();
	}

	/**
	 * Returns the delegate's init code, or UNKNOWN_ERROR for an unknown provider name; parse
	 * errors and exceptions from the delegate become PmmException.
	 */
	public int init(String connectionString) {

		logger.log("RootPmm init(). connectionString = " + maskSecrets(connectionString));

		try {
			this.connectionMap = new HashMap<String, String>();

			// StringTokenizer skips empty tokens, so a doubled or trailing ';' is ignored.
			StringTokenizer tokens = new StringTokenizer(connectionString, ";");
			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				StringTokenizer st = new StringTokenizer(token, "=");
				// Each entry needs one key and one non-empty value, so a literal '=' or ';' inside
				// a value must be written as %3D or %3B.
				if (st.countTokens() != 2)
					throw new PmmException("Invalid token, should be equals delimited: " + maskSecrets(token));

				String key = RootPmmProvider.unescape(st.nextToken());
				String value = RootPmmProvider.unescape(st.nextToken());

				connectionMap.put(key, value);
			}

			String provider = connectionMap.get("pmm_provider");
			// A missing pmm_provider, or "JMX" in any case, selects the JMX core; all other names
			// are also compared case-insensitively.
			if (provider != null && !provider.equalsIgnoreCase("JMX")) {
				if (provider.equalsIgnoreCase("HTTP")) {
					delegateProvider = new HttpPmmProvider(connectionMap);
				} else if (provider.equalsIgnoreCase("PostgreSQL")) {
					delegateProvider = new PostgresPmmProvider(connectionMap);
				} else if (provider.equalsIgnoreCase("DB2")) {
					delegateProvider = new Db2PmmProvider(connectionMap);
				} else if (provider.equalsIgnoreCase("MySQL")) {
					delegateProvider = new MySqlPmmProvider(connectionMap);
				} else if (provider.equalsIgnoreCase("Oracle")) {
					delegateProvider = new OraclePmmProvider(connectionMap);
				} else if (provider.equalsIgnoreCase("RSTAT")) {
					delegateProvider = new RstatPmmProvider(connectionMap);
				} else if (provider.equalsIgnoreCase("SSH")) {
					delegateProvider = new SSHPmmProvider(connectionMap);
				} else if (provider.equalsIgnoreCase("NewRelic")) {
					delegateProvider = new NewRelicPmmProvider(connectionMap);
				} else if (provider.equalsIgnoreCase("Nagios")) {
					delegateProvider = new NagiosPmmProvider(connectionMap);
				} else if (provider.equalsIgnoreCase("CloudWatch")) {
					delegateProvider = new CloudWatchPmmProvider(connectionMap);
				} else {
					logger.error("Unknown pmm_provider: " + provider);
					return ReturnCodes.UNKNOWN_ERROR;
				}
			} else {
				// Every provider receives the same map, so each one reads only the keys it knows.
				delegateProvider = new JMXPMCore(connectionMap);
			}

			return delegateProvider.init();
		} catch (Throwable t) {
			logger.error("Error in init(" + maskSecrets(connectionString) + ")", t);
			throw new PmmException("Error in init(" + maskSecrets(connectionString) + "): + " + t.toString(), t);
		}
	}

	/**
	 * Decodes %25 last so an escaped percent sign stays literal, e.g. "%253D" becomes "%3D" rather
	 * than "=".
	 */
	private static String unescape(String str) {
		if (str == null) {
			return null;
		}
		return str.replace("%3D", "=").replace("%3B", ";").replace("%25", "%");
	}

	// hides credential values of the connection string in log and error messages
	private static String maskSecrets(String str) {
		if (str == null) {
			return null;
		}
		// Case-insensitive, and it replaces each value up to the next ';', e.g. "password=abc;x=1"
		// is logged as "password=****;x=1".
		return str.replaceAll("(?i)(password|sessionToken)=[^;]*", "$1=****");
	}

	public String[] getCounters(String object) {
		logger.debug("RootPmm::getCounters(" + object + ")");

		try {
			return delegateProvider.getCounters(object);
		} catch (Throwable t) {
			logger.error("Error in getCounters(" + object + ")", t);
			throw new PmmException("Error in getCounters(" + object + "): + " + t.toString(), t);
		}
	}

	public String getExplanation(String objectUIName, String counterUIName) {
		logger.debug("RootPmm::getExplanation(" + objectUIName + ","
				+ counterUIName + ")");

		try {
			return delegateProvider.getExplanation(objectUIName, counterUIName);
		} catch (Throwable t) {
			logger.error("Error in getExplanation(" + objectUIName + ","
					+ counterUIName + ")", t);
			throw new PmmException("Error in getExplanation(" + objectUIName + ","
					+ counterUIName + ") : " + t.toString(), t);
		}
	}

	public int refresh() {

		try {
			return delegateProvider.refresh();
		} catch (Throwable t) {
			logger.error("Error in refresh", t);
			throw new PmmException("Error in refresh : " + t.toString(), t);
		}
	}

	public String[] getHostObjList() {
		logger.debug("RootPmm::getHostObjList");

		try {
			return delegateProvider.getHostObjList();
		} catch (Throwable t) {
			logger.error("Error in getHostObjList", t);

			throw new PmmException("Error in getHostObjList : " + t.toString(),
					t);
		}
	}

	/**
	 * The delegate decides the shape of the result; the CloudWatch provider, for example, returns
	 * one entry per requested counter, null when no value exists.
	 */
	public String[] getMBeanValue(String object, String[] uiCounterNames) {
		logger.debug("RootPmm::getMBeanValue " + object);

		try {
			return delegateProvider.getMBeanValue(object, uiCounterNames);
		} catch (Throwable t) {
			logger.error("Error in getMBeanValue", t);
			throw new PmmException("Error in getMBeanValue" + t.toString(), t);
		}
	}

	public void initNativeLogger() {
		NativeLogger.initNativeLogger();
	}

	/**
	 * Manual run: initialises with the built-in or given string, then prints each host object's
	 * counters and their current values.
	 */
	public static void main(String[] args) {
		RootPmmProvider provider = new RootPmmProvider();

		String initStr = "testview-install-dir=v:;pmm-extensions-dir=v:\\extensions\\pmm;pmm_provider=CloudWatch;period=300;startDelay=600;ignoreEmpty=false";
		// A connection string given as the first argument replaces the built-in one.
		if (args.length > 0) {
			initStr = args[0];
		}
		System.out.println("init:" + provider.init(initStr));

		String[] hostObjList = provider.getHostObjList();

		for (String host : hostObjList) {
			System.out.println("host:" + host);

			String[] counters = provider.getCounters(host);
			System.out.println("counter:" + Arrays.toString(counters));

			String[] values = provider.getMBeanValue(host, counters);
			System.out.println("values:" + Arrays.toString(values));
		}
	}

}
