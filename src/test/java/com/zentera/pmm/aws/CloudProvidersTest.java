/*
 * Exercises the New Relic and CloudWatch providers through RootPmmProvider against local HTTP
 * servers started on free ports, each stopped in a finally block. The New Relic test writes a JSON
 * file of applications and metrics for NewRelicServer to serve, then checks host objects, counters
 * and averaged values. It also drives NewRelicApplicationsManager and ApplicationSummary directly
 * with inline JSON. The CloudWatch test first pushes datapoints through a real AWS SDK client
 * aimed at CloudWatchServer, then reads them back through three providers built from differing
 * settings.
 */
package com.zentera.pmm.aws;

import static com.zentera.pmm.core.ProviderAssertions.*;
import static org.junit.jupiter.api.Assertions.*;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.zentera.pmm.core.RootPmmProvider;
import com.zentera.pmm.newrelic.NewRelicApplicationsManager;
import com.zentera.pmm.newrelic.objects.application.ApplicationSummary;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.cloudwatch.CloudWatchServer;
import stubs.newrelic.NewRelicServer;

/**
 * The New Relic and CloudWatch providers against their stand-ins in stubs/.
 */
public class CloudProvidersTest {

	@TempDir
	Path dir;

	/**
	 * Binds port 0 so the OS picks a free port, then closes the socket so the server can bind that
	 * number.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void newRelicApplicationsAndMetrics() throws Exception {
		Path data = dir.resolve("newrelic.json");
		// The apiKey here is the key the server accepts. Shop holds a value series, average_value
		// series, two WebTransaction names (one with *) and an empty series, while Blog has no
		// metrics.
		Files.write(data, ("{\"apiKey\": \"nr-key-1\", \"applications\": ["
				+ "{\"id\": 101, \"name\": \"Shop\", \"metrics\": {\"Apdex\": {\"value\": [0.9, 1.0]},"
				+ " \"CPU/User Time\": {\"average_value\": [10, 20, 30], \"call_count\": [1]},"
				+ " \"WebTransaction/$stapler/bound/*/index\": {\"average_value\": [5]},"
				+ " \"WebTransaction/$stapler/bound/item/index\": {\"average_value\": [6]}, \"Empty\": {\"average_value\": []}}},"
				+ "{\"id\": 102, \"name\": \"Blog\", \"metrics\": {}}]}").getBytes());
		int port = freePort();
		HttpServer server = NewRelicServer.start(port, data.toFile());
		try {
			// Settings are semicolon-separated key=value pairs, and the apikey is appended per
			// init so one prefix serves both the good and the wrong key.
			String settings = "pmm_provider=NewRelic;rooturl=http://localhost:" + port + "/v2/;apikey=";
			RootPmmProvider provider = new RootPmmProvider();
			assertEquals(0, provider.init(settings + "nr-key-1"));
			assertEquals(Arrays.asList("Shop", "Blog"), Arrays.asList(provider.getHostObjList()));
			// Only the * form of the WebTransaction metric is listed, and Empty is listed although
			// it has no values.
			assertEquals(Arrays.asList("Apdex", "CPU/User Time", "Empty", "WebTransaction/$stapler/bound/*/index"),
					sorted(provider.getCounters("Shop")));
			// Values are means of each series: Apdex (0.9 + 1.0) / 2 = 0.95 and CPU/User Time (10
			// + 20 + 30) / 3 = 20.0; Empty and the unknown name are left out of the answer.
			assertEquals(Arrays.asList("Apdex=0.95", "CPU/User Time=20.0"),
					sorted(provider.getMBeanValue("Shop", new String[] { "Apdex", "CPU/User Time", "Empty", "Unknown" })));
			// An empty counter list gives null rather than an empty array.
			assertNull(provider.getMBeanValue("Shop", new String[0]));
			// A key the server rejects makes init return 6 instead of 0.
			assertEquals(6, new RootPmmProvider().init(settings + "wrong"));

			NewRelicApplicationsManager manager = new NewRelicApplicationsManager("nr-key-1");
			assertTrue(manager.initApplications("{\"applications\": [{\"id\": 1, \"name\": \"Shop\","
					+ " \"application_summary\": {\"response_time\": 0.12, \"error_rate\": 0.02, \"apdex_score\": 0.85}}]}"));
			// The snake_case apdex_score field maps to getApdexScore, and the extra error_rate
			// field does not stop the mapping.
			assertEquals(Double.valueOf(0.85), new ObjectMapper().readValue("{\"apdex_score\": 0.85, \"error_rate\": 0.02}", ApplicationSummary.class).getApdexScore());
			// an answer that does not parse, or holds no applications, keeps none
			assertFalse(manager.initApplications("not json"));
			assertFalse(manager.initApplications("{\"error\": {\"title\": \"Invalid API key\"}}"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void cloudWatchNamespacesAndStatistics() throws Exception {
		int port = freePort();
		HttpServer server = CloudWatchServer.start(port, 2);
		try {
			// The region and the static keys AK/SK match those the provider is given later.
			AmazonCloudWatch client = AmazonCloudWatchClientBuilder.standard()
					.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://localhost:" + port, "us-east-1"))
					.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("AK", "SK"))).build();
			long now = System.currentTimeMillis();
			// Of i-1's three points, the one 400 s old is not counted, so only 20 and 40 give
			// Average 30.0, Maximum 40.0 and SampleCount 2.0 below.
			put(client, "Shop", "CPU", "i-1", 10, now - 400000);
			put(client, "Shop", "CPU", "i-1", 20, now - 60000);
			put(client, "Shop", "CPU", "i-1", 40, now - 50000);
			// i-2's only datapoint is 50 minutes old, so it yields no value and is missing from
			// the active-only listing.
			put(client, "Shop", "CPU", "i-2", 70, now - 3000000);
			put(client, "Shop", "Orders", null, 3, now - 30000);
			put(client, "Blog", "Posts", null, 1, now - 30000);

			String settings = "pmm_provider=CloudWatch;region=us-east-1;endpoint=http://localhost:" + port;
			RootPmmProvider provider = new RootPmmProvider();
			assertEquals(0, provider.init(settings + ";accessKey=AK;password=SK"));
			assertEquals(Arrays.asList("Blog", "Shop"), sorted(provider.getHostObjList()));
			// A counter name joins the metric name and each dimension as name:value with commas; a
			// metric without dimensions is just its name.
			assertEquals(Arrays.asList("CPU,InstanceId:i-1", "CPU,InstanceId:i-2", "Orders"), sorted(provider.getCounters("Shop")));
			// A #Statistic suffix picks the statistic, with Average when absent. The trailing bad
			// part has no colon and does not stop the lookup, and each answer repeats the
			// requested name as given.
			assertEquals(Arrays.asList("CPU,InstanceId:i-1=30.0", "CPU#Maximum,InstanceId:i-1=40.0", "CPU#SampleCount,InstanceId:i-1,bad=2.0", "Orders#Sum=3.0"),
					Arrays.asList(provider.getMBeanValue("Shop", new String[] { "CPU,InstanceId:i-1", "CPU#Maximum,InstanceId:i-1",
							"CPU#SampleCount,InstanceId:i-1,bad", "Orders#Sum" })));
			// Here the answer keeps one slot per requested counter, holding null where no
			// datapoint was found.
			assertEquals(Arrays.asList((String) null), Arrays.asList(provider.getMBeanValue("Shop", new String[] { "CPU,InstanceId:i-2" })));
			assertEquals("Current value: Orders=3.0", provider.getExplanation("Shop", "Orders"));

			RootPmmProvider active = new RootPmmProvider();
			// showOnlyActive drops the i-2 metric whose data is old, and namespace limits host
			// objects to Shop.
			assertEquals(0, active.init(settings + ";accessKey=AK;password=SK;sessionToken=TOKEN;showOnlyActive=true;namespace=Shop"));
			assertEquals(Arrays.asList("Shop"), Arrays.asList(active.getHostObjList()));
			assertEquals(Arrays.asList("CPU,InstanceId:i-1", "Orders"), sorted(active.getCounters("Shop")));

			// accessKey=default makes the provider use the SDK default credential chain, which
			// reads these system properties; they are cleared afterwards so later tests do not
			// inherit them.
			System.setProperty("aws.accessKeyId", "AK");
			System.setProperty("aws.secretKey", "SK");
			try {
				RootPmmProvider chain = new RootPmmProvider();
				// metricName=Posts keeps only namespaces holding a Posts metric, so only Blog
				// remains.
				assertEquals(0, chain.init(settings + ";accessKey=default;metricName=Posts"));
				assertEquals(Arrays.asList("Blog"), Arrays.asList(chain.getHostObjList()));
			} finally {
				System.clearProperty("aws.accessKeyId");
				System.clearProperty("aws.secretKey");
			}
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Sends one datum per request, with an InstanceId dimension only when instance is given. The
	 * timestamp places each point relative to now.
	 */
	static void put(AmazonCloudWatch client, String namespace, String name, String instance, double value, long time) {
		MetricDatum datum = new MetricDatum().withMetricName(name).withValue(value).withTimestamp(new Date(time));
		if (instance != null) {
			datum.withDimensions(new Dimension().withName("InstanceId").withValue(instance));
		}
		client.putMetricData(new PutMetricDataRequest().withNamespace(namespace).withMetricData(datum));
	}
}
