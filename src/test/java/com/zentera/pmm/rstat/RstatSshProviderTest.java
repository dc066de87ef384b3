/*
 * Checks the RSTAT and SSH providers through RootPmmProvider against services on localhost. Each
 * case passes a semicolon-separated settings string to init and checks the status code it returns,
 * where 0 means success. Each case then reads counters, and calls refresh before reading new
 * values.
 */
package com.zentera.pmm.rstat;

import static com.zentera.pmm.core.ProviderAssertions.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zentera.pmm.core.RootPmmProvider;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The RSTAT and SSH providers against the local rpc.rstatd and sshd that .ci/run starts (SSH user
 * "pmm", password "pmm-ssh-1").
 */
public class RstatSshProviderTest {

	static final String SSH = "pmm_provider=SSH;host=localhost;user=pmm;password=pmm-ssh-1";

	@Test
	public void rstatGivesRatesOfTheHost() throws Exception {
		RootPmmProvider provider = new RootPmmProvider();
		assertEquals(0, provider.init("pmm_provider=RSTAT;host=localhost"));
		assertEquals(Arrays.asList("CPU Usage", "Collisions", "Context Switches", "Disk Operations", "Interrupts", "Load Average",
				"Network Errors", "Network Packets", "Paging", "Swapping"), sorted(provider.getHostObjList()));
		assertEquals(Arrays.asList("Idle", "Nice", "System", "Total", "User"), sorted(provider.getCounters("CPU Usage")));

		// Two threads spin for 2.5 seconds so that the refresh below sees a clearly busy CPU. Both
		// are joined first, so the whole load lies before the sample is taken.
		long end = System.currentTimeMillis() + 2500;
		Thread[] load = new Thread[2];
		for (int i = 0; i < load.length; i++) {
			load[i] = new Thread(() -> {
				while (System.currentTimeMillis() < end) {
					Math.sqrt(Math.random());
				}
			});
			load[i].start();
		}
		for (Thread t : load) {
			t.join();
		}
		assertEquals(0, provider.refresh());
		double sum = 0;
		for (String cpu : new String[] { "User", "Nice", "System", "Idle" }) {
			sum += value(provider, "CPU Usage", cpu);
		}
		// Total is left out of this sum because the four shares of one interval alone should add
		// up to 100 percent, within 0.01.
		assertEquals(100.0, sum, 0.01);
		// The failure message lists every CPU Usage value, so a failed check shows how the load
		// was split.
		assertTrue(value(provider, "CPU Usage", "User") > 20, Arrays.toString(provider.getMBeanValue("CPU Usage", provider.getCounters("CPU Usage"))));
		assertTrue(value(provider, "Context Switches", "Total") > 0);

		// A host name that cannot resolve makes init return 3.
		assertEquals(3, new RootPmmProvider().init("pmm_provider=RSTAT;host=no-such-host.invalid"));
	}

	@Test
	public void sshReadsTheCommandTable() throws Exception {
		RootPmmProvider vmstat = new RootPmmProvider();
		assertEquals(0, vmstat.init(SSH));
		assertEquals(Arrays.asList("Default"), Arrays.asList(vmstat.getHostObjList()));
		assertTrue(sorted(vmstat.getCounters("Default")).containsAll(Arrays.asList("r", "b", "swpd", "free", "us", "sy", "id")));

		RootPmmProvider table = new RootPmmProvider();
		// The printed table has a first line that yields no counter, a header line x y and two
		// rows. Each counter takes its value from the last row, so x=3 and y=4.
		assertEquals(0, table.init(SSH + ";command=printf 'group line\\nx y\\n1 2\\n3 4\\n'"));
		assertEquals(Arrays.asList("x=3", "y=4"), sorted(table.getMBeanValue("Default", new String[] { "x", "y" })));

		RootPmmProvider clock = new RootPmmProvider();
		// date +%N prints the nanosecond part of the clock, which differs between runs. A changed
		// value therefore proves that refresh runs the command again.
		assertEquals(0, clock.init(SSH + ";command=echo nanos && date +%N"));
		double first = value(clock, "Default", "nanos");
		assertEquals(0, clock.refresh());
		assertNotEquals(first, value(clock, "Default", "nanos"));

		// A command that exits with failure makes init return 6. A wrong password gives 3, the
		// same code as the RSTAT host that cannot be resolved.
		assertEquals(6, new RootPmmProvider().init(SSH + ";command=false"));
		assertEquals(3, new RootPmmProvider().init("pmm_provider=SSH;host=localhost;user=pmm;password=wrong"));
	}
}
