/*
 * Registers two Shop MBeans in the platform MBean server and exposes them through two RMI
 * connector servers sharing one registry: one open, one accepting only admin/pw. The tests cover
 * unfiltered discovery, filter ini sections mapped to host objects, result codes for bad settings,
 * and the per-server-type filter files in pmm-extensions. A child JVM checks the native logger
 * with its own library path. The shared shop instance's orders field drives values across tests,
 * so each test sets it before reading.
 */
package com.zentera.pmm.jmxpm;

import static com.zentera.pmm.core.ProviderAssertions.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zentera.pmm.core.PmmException;
import com.zentera.pmm.core.RootPmmProvider;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JMX monitoring through RootPmmProvider and JMXPMCore against JSR-160 servers started here.
 */
public class JmxProviderTest {

	/**
	 * Standard MBean interface: each getter is an attribute, so getstats gives an attribute named
	 * stats.
	 */
	public interface ShopMBean {
		int getOrders();

		double getLoad();

		long getBroken();

		CompositeData getUsage();

		Stats getstats();
	}

	public static class Shop implements ShopMBean {
		/**
		 * Volatile because JMX connector threads read it while the test thread changes it.
		 */
		volatile int orders = 5;

		public int getOrders() {
			return orders;
		}

		public double getLoad() {
			return 0.5;
		}

		/**
		 * Always throws, so reading Broken fails.
		 */
		public long getBroken() {
			throw new IllegalStateException("cannot be read");
		}

		/**
		 * used is 40 × orders, so orders 3 gives 120, while max stays at 1000.
		 */
		public CompositeData getUsage() {
			try {
				CompositeType type = new CompositeType("Usage", "Shop usage", new String[] { "used", "max" },
						new String[] { "bytes used", "bytes allowed" }, new OpenType<?>[] { SimpleType.LONG, SimpleType.LONG });
				return new CompositeDataSupport(type, new String[] { "used", "max" }, new Object[] { 40L * orders, 1000L });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Count is 2 × orders, giving Requests 6 when orders is 3.
		 */
		public Stats getstats() {
			return new ShopStats(orders * 2L);
		}
	}

	/**
	 * Serves as both the Stats container and its only statistic; Serializable so it can cross RMI.
	 */
	public static class ShopStats implements Stats, CountStatistic, Serializable {
		private static final long serialVersionUID = 1L;
		private final long count;

		ShopStats(long count) {
			this.count = count;
		}

		/**
		 * Returns itself for any name, so a filter path such as Requests:Count resolves whatever
		 * statistic name is asked for.
		 */
		public Statistic getStatistic(String name) {
			return this;
		}

		public String[] getStatisticNames() {
			return new String[] { "Requests" };
		}

		public Statistic[] getStatistics() {
			return new Statistic[] { this };
		}

		public long getCount() {
			return count;
		}

		public String getName() {
			return "Requests";
		}

		public String getUnit() {
			return "count";
		}

		/**
		 * Together with getUnit this forms the explanation "requests served, unit = count".
		 */
		public String getDescription() {
			return "requests served";
		}

		public long getStartTime() {
			return 0;
		}

		public long getLastSampleTime() {
			return 0;
		}
	}

	@TempDir
	static Path dir;
	static int port;
	/**
	 * The instance registered as name=main, kept so tests can change its orders.
	 */
	static Shop shop = new Shop();
	static List<JMXConnectorServer> servers = new ArrayList<JMXConnectorServer>();
	/**
	 * Resolved against the working directory, where the server-type filter files are read from.
	 */
	static String extensions = new File("pmm-extensions").getAbsolutePath();

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// One registry on the chosen port holds both connector servers under their names.
		LocateRegistry.createRegistry(port);
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		mbs.registerMBean(shop, new ObjectName("shop:type=Shop,name=main"));
		mbs.registerMBean(new Shop(), new ObjectName("shop:type=Shop,name=spare"));
		startServer("jmxrmi", null);
		Map<String, Object> env = new HashMap<String, Object>();
		// The client's credentials arrive as a {login, password} String array; anything but
		// admin/pw is refused with SecurityException.
		env.put(JMXConnectorServer.AUTHENTICATOR, (javax.management.remote.JMXAuthenticator) credentials -> {
			String[] pair = (String[]) credentials;
			if (pair == null || !"admin".equals(pair[0]) || !"pw".equals(pair[1])) {
				throw new SecurityException("bad credentials");
			}
			return new Subject(true, Collections.singleton(new JMXPrincipal(pair[0])), Collections.emptySet(), Collections.emptySet());
		});
		startServer("secured", env);
	}

	static void startServer(String name, Map<String, Object> env) throws Exception {
		// The name at the end is what a jndi-path setting or a jmx-service-url selects.
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/" + name);
		JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(url, env, ManagementFactory.getPlatformMBeanServer());
		server.start();
		servers.add(server);
	}

	@AfterAll
	static void stop() throws Exception {
		for (JMXConnectorServer server : servers) {
			server.stop();
		}
	}

	/**
	 * more is appended last, and tests use it to add a second pmm-extensions-dir pointing at their
	 * own filter files.
	 */
	static String settings(String serverType, String more) {
		return "servertype=" + serverType + ";testview-install-dir=" + dir + ";pmm-extensions-dir=" + extensions
				+ ";host=localhost;port=" + port + more;
	}

	@Test
	public void discoversEveryNumericMBeanWithoutFilter() {
		RootPmmProvider provider = new RootPmmProvider();
		assertEquals(0, provider.init(settings("JSR-160 Enabled Server", "")));
		// The canonical form of the name, with keys sorted, is what the provider lists.
		String main = "shop:name=main,type=Shop";
		assertTrue(Arrays.asList(provider.getHostObjList()).contains(main));
		assertTrue(Arrays.asList(provider.getHostObjList()).contains("java.lang:type=Threading"));
		// Only numeric attributes appear: Broken fails, Usage is composite and stats is not a
		// number.
		assertEquals(Arrays.asList("Load", "Orders"), sorted(provider.getCounters(main)));
		// Values are read at request time, so the change shows as 7.0.
		shop.orders = 7;
		assertEquals(Arrays.asList("Load=0.5", "Orders=7.0"), sorted(provider.getMBeanValue(main, new String[] { "Orders", "Load" })));
		assertEquals(0, provider.refresh());
	}

	@Test
	public void filterSectionsBecomeHostObjects() throws Exception {
		// Counter entries name an attribute, optionally followed by :item for a composite key or
		// statistic field. [All shops] matches both MBeans and [No shop] matches none, and neither
		// becomes a host object.
		Files.write(dir.resolve("shop.ini"), ("[Shop]\nDomain = shop\nFilter = type=Shop,name=main\n"
				+ "Orders = Orders\nUsed = Usage:used\nRequests = Requests:Count\nBroken = Broken\nMissing = Nothing:at\n"
				+ "[All shops]\nDomain = shop\nFilter = type=Shop,*\nOrders = Orders\n"
				+ "[No shop]\nDomain = shop\nFilter = type=Closed\nOrders = Orders\n").getBytes());
		shop.orders = 3;
		JMXPMCore core = new JMXPMCore();
		assertEquals(0, core.init(settings("JSR-160 Enabled Server", ";filter-filename=shop.ini;jndi-path=jmxrmi;pmm-extensions-dir=" + dir)));
		assertEquals(Arrays.asList("Shop"), Arrays.asList(core.getHostObjList()));
		// Broken is listed from the filter though reading it fails, but Missing, whose attribute
		// does not exist, is not.
		assertEquals(Arrays.asList("Broken", "Orders", "Requests", "Used"), sorted(core.getCounters("Shop")));
		assertEquals(Arrays.asList("Orders=3.0", "Requests=6.0", "Used=120.0"),
				sorted(core.getMBeanValue("Shop", new String[] { "Orders", "Used", "Requests", "Broken" })));
		// A composite item's explanation is the type description followed by the item description.
		assertEquals("Shop usage bytes used", core.getExplanation("Shop", "Used"));
		assertEquals("requests served, unit = count", core.getExplanation("Shop", "Requests"));
	}

	@Test
	public void settingsAndServerErrorsAnswerTheirCodes() throws Exception {
		// Settings lacking the values settings() adds give 5.
		assertEquals(5, new RootPmmProvider().init("servertype=Tomcat;host=localhost"));
		// An unknown server type gives 1.
		assertEquals(1, new RootPmmProvider().init(settings("Jetty", "")));
		// A named filter file that does not exist gives 4.
		assertEquals(4, new RootPmmProvider().init(settings("Tomcat", ";filter-filename=none.ini")));
		Files.write(dir.resolve("empty.ini"), "[Nothing]\nOrders = Orders\n".getBytes());
		// A file whose only section has no Domain or Filter gives 7.
		assertEquals(7, new RootPmmProvider().init(settings("Tomcat", ";filter-filename=empty.ini;pmm-extensions-dir=" + dir)));
		// {host} and {port} in jmx-service-url are filled from the host and port settings, and
		// correct credentials get through to the secured server.
		assertEquals(0, new RootPmmProvider().init(settings("JSR-160 Enabled Server",
				";jmx-service-url=service:jmx:rmi:///jndi/rmi://{host}:{port}/secured;login=admin;password=pw")));
		// an unreachable or refusing server first shows the code's error dialog, which cannot open headless
		PmmException refused = assertThrows(PmmException.class, () -> new RootPmmProvider().init(settings("JSR-160 Enabled Server",
				";jndi-path=secured;login=admin;password=wrong")));
		assertTrue(refused.getCause() instanceof HeadlessException, refused.toString());
	}

	@Test
	public void serverTypesRunWithTheirFilterFiles() {
		for (String type : new String[] { "Tomcat", "Geronimo", "LiveCycle", "WebLogic", "SAP", "JBoss", "WebSphere" }) {
			RootPmmProvider provider = new RootPmmProvider();
			// Only WebSphere is sent to the secured server with credentials; the other types use
			// no jndi-path.
			assertEquals(0, provider.init(settings(type, type.equals("WebSphere") ? ";jndi-path=secured;login=admin;password=pw" : "")), type);
			// Each type's filter file yields the same three host objects from the platform MBeans.
			assertEquals(Arrays.asList("Class Loading", "Memory", "Threading"), sorted(provider.getHostObjList()), type);
			String[] values = provider.getMBeanValue("Memory", provider.getCounters("Memory"));
			assertEquals(3, values.length, type);
			// Heap Committed sorts first among the three Memory values.
			assertTrue(sorted(values).get(0).startsWith("Heap Committed="), type);
		}
	}

	@Test
	public void nativeLoggerReachesTheHostLibrary() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Runs a separate headless JVM with stubs/target/native on java.library.path.
		Process process = new ProcessBuilder(java, "-Djava.awt.headless=true",
				"-Djava.library.path=" + new File("stubs/target/native").getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), NativeLogMain.class.getName()).redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Reads all merged output before waitFor so the child cannot block on a full pipe.
		for (String line; (line = reader.readLine()) != null;) {
			out.append(line).append('\n');
		}
		assertEquals(0, process.waitFor(), out.toString());
		assertTrue(out.toString().contains("PMJMX trace: message for the host"), out.toString());
	}

	public static class NativeLogMain {
		public static void main(String[] args) {
			// Sets up the native logger, then logs the one message the parent looks for in the
			// output.
			new RootPmmProvider().initNativeLogger();
			NativeLogger.getLogger().log("message for the host");
		}
	}
}
