/*
 * Copies the cumulative counters of one rstat sample into a map of doubles under string keys, so
 * two samples can be compared counter by counter by name. get returns 0 and logs an error for any
 * key that was never stored.
 */
package com.zentera.pmm.rstat;

import com.zentera.pmm.jmxpm.NativeLogger;
import com.zentera.pmm.rstat.rpc.statstime;

import java.util.HashMap;
import java.util.Map;

public class StatsValueObject { // Wrapper around the map

	private final Map<String, Double> statsMap = new HashMap<String, Double>();

	public StatsValueObject() {

	} // default constructor

	public StatsValueObject(statstime stats) { // loader from the statistics
												// object

		this();

		// One "disk"+i entry per dk_xfer element, e.g. a four-element array gives disk0 to disk3.
		for (int i = 0; i < stats.dk_xfer.length; i++) {
			statsMap.put("disk" + i, (double) stats.dk_xfer[i]);
		}
		statsMap.put("if_collisions", (double) stats.if_collisions);
		statsMap.put("if_ierrors", (double) stats.if_ierrors);
		statsMap.put("if_ipackets", (double) stats.if_ipackets);
		statsMap.put("if_oerrors", (double) stats.if_oerrors);
		statsMap.put("if_opackets", (double) stats.if_opackets);
		statsMap.put("v_intr", (double) stats.v_intr);
		statsMap.put("v_pgpgin", (double) stats.v_pgpgin);
		statsMap.put("v_pgpgout", (double) stats.v_pgpgout);
		statsMap.put("v_pswpin", (double) stats.v_pswpin);
		statsMap.put("v_pswpout", (double) stats.v_pswpout);
		statsMap.put("v_swtch", (double) stats.v_swtch);
	}

	public double get(String key) {
		Double value = statsMap.get(key);
		// A missing key yields 0 instead of null, so the caller's difference still computes, just
		// against zero.
		if (value == null) {
			NativeLogger.getLogger().error("RSTAT key '" + key + "' has no value");
			return 0d;
		} else {
			return value.doubleValue();
		}
	}

}
