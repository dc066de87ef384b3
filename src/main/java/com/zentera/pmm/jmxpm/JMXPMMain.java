/*
 * Runs JMXPMCore end to end from the console. It calls init with a hard-coded connection string,
 * lists the objects, prints each counter's explanation, then fetches and prints every counter
 * value of every object. No query is made unless init returns OK.
 */
package com.zentera.pmm.jmxpm;

import com.zentera.pmm.jmxpm.JMXPMConstants.ReturnCodes;

public class JMXPMMain {

	
	public static void main(String[] args) {
		JMXPMCore core = new JMXPMCore();
		int init = core.init("servertype=JSR-160 Enabled Server;" +
				"testview-install-dir=V:/wlperfmonitor50/ALL/PMJMX/PMJMX-Java/resource;" +
				"host=localhost;" +
				"port=9999;" +
                "jmx-service-url=service:jmx:remoting-jmx://{host}:{port};" +
				"show-tree=true;");
		// TREE_DISPLAYED ends the run normally without any queries; any other non-OK code exits
		// with status -1.
		if (init == ReturnCodes.TREE_DISPLAYED) {
			return;
		} else if (init != ReturnCodes.OK) {
			System.out.println("INITIALIZATION FAILED");
			System.exit(-1);
		}

		String[] objList = core.getHostObjList();
		for (int i = 0; i < objList.length; i++) {
			String object = objList[i];
			System.out.println("Object = " + object);
			// The counter names returned here are discarded; this loop only prints the object
			// names.
			core.getCounters(object);
		}
		
		for (int i = 0; i < objList.length; i++) {
			String objectUIName = objList[i];
			String[] counters = core.getCounters(objectUIName);
			for (int j = 0; j < counters.length; j++) {
				String explanation = core.getExplanation(objectUIName, counters[j]);
				System.out.println("For object = " + objectUIName + ", counter = " + counters[j] + ", explanation = " + explanation);
			}
		}
		
		for (int i = 0; i < objList.length; i++) {
			String object = objList[i];
			String[] counters = core.getCounters(object);
			// Counters are fetched again for each object, so values are requested for exactly the
			// names the core reports for it.
			String[] result = core.getMBeanValue(object, counters);
			for (int j = 0; j < result.length; j++) {
				System.out.println(object + ":result[" + j + "] = " + result[j]);
			}
		}

		
	}
}
