/*
 * Feeds passive check results into a local Nagios through its external command file, and polls the
 * provider until the values appear. A second test checks the static perf-data parser on its own.
 * Counter names join the service and the perf-data label, with threshold and range fields added as
 * numbered suffixes.
 */
package com.zentera.pmm.nagios;

import static org.junit.jupiter.api.Assertions.*;

import com.zentera.pmm.core.PmmException;
import com.zentera.pmm.core.RootPmmProvider;

import java.awt.HeadlessException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The Nagios provider against the local Nagios 4 that .ci/run sets up (user "pmm", password
 * "pmm-nagios-1", passive hosts pmm-shop and pmm-quiet).
 */
public class NagiosProviderTest {

	/**
	 * Writes one PROCESS_SERVICE_CHECK_RESULT command: timestamp in seconds, host pmm-shop, the
	 * service, return code 0, and output with perfData after the pipe.
	 */
	static void feed(String service, String perfData) throws Exception {
		try (OutputStream out = new FileOutputStream("/var/lib/nagios4/rw/nagios.cmd")) {
			out.write(("[" + System.currentTimeMillis() / 1000 + "] PROCESS_SERVICE_CHECK_RESULT;pmm-shop;" + service + ";0;OK|" + perfData + "\n").getBytes());
		}
	}

	/**
	 * Polls up to 60 times 500 ms apart, 30 s in all, since Nagios applies commands
	 * asynchronously, and returns the sorted values once expected appears.
	 */
	static List<String> waitFor(RootPmmProvider provider, String[] counters, String expected) throws Exception {
		List<String> values = null;
		for (int i = 0; i < 60; i++) {
			values = new ArrayList<String>(Arrays.asList(provider.getMBeanValue("pmm-shop", counters)));
			Collections.sort(values);
			if (values.contains(expected)) {
				return values;
			}
			Thread.sleep(500);
		}
		// fail throws; the return only satisfies the compiler.
		fail(expected + " not in " + values);
		return values;
	}

	@Test
	public void hostsCountersAndFedValues() throws Exception {
		RootPmmProvider provider = new RootPmmProvider();
		assertEquals(0, provider.init("pmm_provider=Nagios;host=localhost;username=pmm;password=pmm-nagios-1"));
		feed("Shop Load", "load1=0.75;5;10;0 'load five'=0.25");
		feed("Shop Disk", "used=512MB;800;900;0;1024");
		// Suffix _n is the n-th field after the value. load1=0.75;5;10;0 gives load1 0.75 and
		// load1_1 5, and used=512MB;800;900;0;1024 gives used 512 without its unit and used_4
		// 1024.
		String[] counters = { "Shop Load load1", "Shop Load load1_1", "Shop Load load five", "Shop Disk used", "Shop Disk used_4" };
		assertEquals(Arrays.asList("Shop Disk used=512", "Shop Disk used_4=1024", "Shop Load load five=0.25", "Shop Load load1=0.75",
				"Shop Load load1_1=5"), waitFor(provider, counters, "Shop Load load1=0.75"));
		List<String> hosts = Arrays.asList(provider.getHostObjList());
		// pmm-quiet, which gets no fed results, is not listed.
		assertTrue(hosts.contains("pmm-shop") && !hosts.contains("pmm-quiet"), hosts.toString());
		assertTrue(Arrays.asList(provider.getCounters("pmm-shop")).containsAll(Arrays.asList(counters)));

		// A newer result replaces the value the provider reports.
		feed("Shop Load", "load1=1.5;5;10;0 'load five'=0.25");
		waitFor(provider, counters, "Shop Load load1=1.5");

		// no url and no host: the code's error dialog for a missing URL, which cannot open headless
		PmmException missing = assertThrows(PmmException.class,
				() -> new RootPmmProvider().init("pmm_provider=Nagios;username=pmm;password=pmm-nagios-1"));
		assertTrue(missing.getCause() instanceof HeadlessException, missing.toString());
	}

	@Test
	public void perfDataForms() {
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("Disk root fs", "85");
		expected.put("Disk root fs_2", "95");
		expected.put("Disk time", "0.5");
		expected.put("Disk time_4", "-1.25");
		// Quoted labels keep their spaces, and empty fields are skipped, so root fs has only _2.
		// Units such as % and s are stripped, and the fifth field gives time_4 = -1.25.
		assertEquals(expected, NagiosApplicationManager.parsePerfData("Disk", "'root fs'=85%;;95 time=0.5s;;;;-1.25"));
		// Null perf data gives an empty map.
		assertEquals(Collections.emptyMap(), NagiosApplicationManager.parsePerfData("Disk", null));
		// An unclosed quote, a label without =, or a non-numeric value each throw PmmException.
		assertThrows(PmmException.class, () -> NagiosApplicationManager.parsePerfData("Disk", "'unclosed=5"));
		assertThrows(PmmException.class, () -> NagiosApplicationManager.parsePerfData("Disk", "novalue"));
		assertThrows(PmmException.class, () -> NagiosApplicationManager.parsePerfData("Disk", "used=abc"));
	}
}
