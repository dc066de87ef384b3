/*
 * Serves files from a temporary root through JavaTestServer, started once for the class on a free
 * port. The tests check how the HTTP provider turns a name: value status page into counters and
 * how a filter ini groups them into host objects. They also check how connection strings are
 * parsed and kept out of logs. Each test builds its own provider from settings naming the server
 * as localhost:port.
 */
package com.zentera.pmm.core;

import static com.zentera.pmm.core.ProviderAssertions.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zentera.serialization.JavaTestServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP provider against JavaTestServer serving an Apache-style status page, and the rules of
 * RootPmmProvider and AbstractPmmProvider that every provider rests on.
 */
public class HttpProviderTest {

	/**
	 * Every line but Scoreboard has a numeric value, and only those lines become counters.
	 */
	static final String STATUS = "Total Accesses: 1234\nTotal kBytes: 56\nCPULoad: .25\nBusyWorkers: 3\nIdleWorkers: 7\nScoreboard: __W_\n";

	@TempDir
	static Path root;
	static JavaTestServer server;
	static String host;

	@BeforeAll
	static void start() throws Exception {
		Files.write(root.resolve("server-status"), STATUS.getBytes());
		// The name holds a literal %3B and a ';', so the url setting in connectionStringRules must
		// escape both to reach this file.
		Files.write(root.resolve("s%3Bt;p"), "Hits: 9\n".getBytes());
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new JavaTestServer(port, root.toString());
		server.startServer();
		host = "localhost:" + port;
	}

	@AfterAll
	static void stop() throws Exception {
		server.stopServer();
	}

	@Test
	public void statusPageBecomesCounters() {
		RootPmmProvider provider = new RootPmmProvider();
		// The extensions dir points at a path that does not exist, so no filter file applies and
		// every counter goes under Default.
		assertEquals(0, provider.init("pmm_provider=HTTP;host=" + host + ";pmm-extensions-dir=" + root.resolve("none")));
		assertEquals(Arrays.asList("Default"), Arrays.asList(provider.getHostObjList()));
		assertEquals(Arrays.asList("BusyWorkers", "CPULoad", "IdleWorkers", "Total Accesses", "Total kBytes"),
				sorted(provider.getCounters("Default")));
		// Values come back as the page's text, so CPULoad stays .25, and the Missing name is left
		// out.
		assertEquals(Arrays.asList("CPULoad=.25", "Total Accesses=1234"),
				sorted(provider.getMBeanValue("Default", new String[] { "Total Accesses", "CPULoad", "Missing" })));
		assertEquals(0, provider.refresh());
	}

	@Test
	public void filterFileGroupsCountersIntoHostObjects() throws Exception {
		Path ext = Files.createTempDirectory(root, "ext");
		// Each section becomes a host object. A listed counter takes the text after = as its
		// explanation, falling back to the counter name when that text is empty, and GROUP takes a
		// regular expression over counter names.
		Files.write(ext.resolve("HttpPmmProvider-FilterSettings.ini"),
				("[Traffic]\nTotal Accesses = Requests served\nTotal kBytes =\n"
						+ "[Workers]\nGROUP = .*Workers\n").getBytes());
		RootPmmProvider provider = new RootPmmProvider();
		assertEquals(0, provider.init("pmm_provider=HTTP;host=" + host + ";pmm-extensions-dir=" + ext));
		// CPULoad matches no section and is listed nowhere.
		assertEquals(Arrays.asList("Traffic", "Workers"), sorted(provider.getHostObjList()));
		assertEquals(Arrays.asList("Total Accesses", "Total kBytes"), sorted(provider.getCounters("Traffic")));
		assertEquals(Arrays.asList("BusyWorkers", "IdleWorkers"), sorted(provider.getCounters("Workers")));
		assertEquals("Requests served", provider.getExplanation("Traffic", "Total Accesses"));
		assertEquals("Total kBytes", provider.getExplanation("Traffic", "Total kBytes"));

		// A section header without its closing bracket makes init return 6 once filter-filename
		// selects this file.
		Files.write(ext.resolve("Other.ini"), "[Traffic\nTotal Accesses = x\n".getBytes());
		assertEquals(6, new RootPmmProvider().init("pmm_provider=HTTP;host=" + host + ";pmm-extensions-dir=" + ext
				+ ";filter-filename=Other.ini"));
	}

	@Test
	public void connectionStringRules() {
		List<String> logged = new ArrayList<String>();
		// Collects every message the provider's logger emits during the inits below, so they can
		// be checked for secret values.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = Logger.getLogger("com.zentera.pmm.jmxpm.NativeLogger");
		logger.addHandler(handler);
		try {
			RootPmmProvider provider = new RootPmmProvider();
			// In the url, %3B stands for the ';' that would otherwise end the setting and %253B
			// for a literal %3B. {host} takes the host setting, so the request reaches the file
			// s%3Bt;p.
			assertEquals(0, provider.init("pmm_provider=HTTP;host=" + host + ";url=http://{host}/s%253Bt%3Bp;password=Secret1;sessionToken=Secret2"));
			assertEquals(Arrays.asList("Hits=9"), Arrays.asList(provider.getMBeanValue("Default", new String[] { "Hits" })));
			// An unknown provider name returns 6.
			assertEquals(6, new RootPmmProvider().init("pmm_provider=Telnet;password=Secret3"));
			// A setting without = throws instead of returning a code.
			assertThrows(PmmException.class, () -> new RootPmmProvider().init("pmm_provider=HTTP;hostonly;password=Secret4"));
		} finally {
			logger.removeHandler(handler);
		}
		assertFalse(logged.isEmpty());
		for (String message : logged) {
			assertFalse(message.contains("Secret"), message);
		}
	}
}
