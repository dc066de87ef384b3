/*
 * Stand-in for Amazon CloudWatch, which can't be reached from here: a small HTTP server on a
 * localhost port answering the AWS query protocol (version 2010-08-01) that aws-java-sdk-cloudwatch
 * sends: PutMetricData stores points, ListMetrics lists the distinct metrics (Namespace and
 * MetricName filters, pages of pageSize with NextToken) and GetMetricStatistics gives Average, Sum,
 * Minimum, Maximum and SampleCount per Period bucket between StartTime and EndTime. Points are kept
 * in memory; request signatures are not checked.
 * Start: java stubs.cloudwatch.CloudWatchServer PORT [PAGE_SIZE] (endpoint http://localhost:PORT).
 */
package stubs.cloudwatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CloudWatchServer {
	private static final String XMLNS = "http://monitoring.amazonaws.com/doc/2010-08-01/";

	/** One stored value of a metric. */
	private static class Point {
		String namespace;
		String metricName;
		Map<String, String> dimensions;
		Instant timestamp;
		double value;
		String unit;
	}

	private final List<Point> points = new ArrayList<Point>();
	private final int pageSize;

	public CloudWatchServer(int pageSize) {
		this.pageSize = pageSize;
	}

	public static HttpServer start(int port, int pageSize) throws IOException {
		final CloudWatchServer standIn = new CloudWatchServer(pageSize);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> standIn.answer(exchange));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 500);
		System.out.println("CloudWatch stand-in at http://localhost:" + args[0]);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		for (String pair : body.toString("UTF-8").split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		String action = params.get("Action");
		String result;
		try {
			synchronized (points) {
				if ("PutMetricData".equals(action)) {
					result = putMetricData(params);
				} else if ("ListMetrics".equals(action)) {
					result = listMetrics(params);
				} else if ("GetMetricStatistics".equals(action)) {
					result = getMetricStatistics(params);
				} else {
					send(exchange, 400, error("InvalidAction", "Unknown action " + action));
					return;
				}
			}
		} catch (RuntimeException e) {
			send(exchange, 400, error("InvalidParameterValue", e.toString()));
			return;
		}
		send(exchange, 200, "<" + action + "Response xmlns=\"" + XMLNS + "\">" + result
				+ "<ResponseMetadata><RequestId>stand-in</RequestId></ResponseMetadata></" + action + "Response>");
	}

	private static Map<String, String> dimensions(Map<String, String> params, String prefix) {
		Map<String, String> dimensions = new TreeMap<String, String>();
		for (int i = 1; params.containsKey(prefix + "Dimensions.member." + i + ".Name"); i++) {
			dimensions.put(params.get(prefix + "Dimensions.member." + i + ".Name"), params.get(prefix + "Dimensions.member." + i + ".Value"));
		}
		return dimensions;
	}

	private String putMetricData(Map<String, String> params) {
		for (int i = 1; params.containsKey("MetricData.member." + i + ".MetricName"); i++) {
			String prefix = "MetricData.member." + i + ".";
			Point point = new Point();
			point.namespace = params.get("Namespace");
			point.metricName = params.get(prefix + "MetricName");
			point.dimensions = dimensions(params, prefix);
			// Only a plain Value is read here. A member that gives StatisticValues instead, which
			// CloudWatch accepts, has no Value and fails here with a 400 InvalidParameterValue.
			point.value = Double.parseDouble(params.get(prefix + "Value"));
			point.timestamp = params.containsKey(prefix + "Timestamp") ? Instant.parse(params.get(prefix + "Timestamp")) : Instant.now();
			point.unit = params.containsKey(prefix + "Unit") ? params.get(prefix + "Unit") : "None";
			points.add(point);
		}
		return "";
	}

	private String listMetrics(Map<String, String> params) {
		Set<String> metrics = new LinkedHashSet<String>();
		for (Point point : points) {
			// Only Namespace and MetricName filter the list here, unlike CloudWatch, which also
			// filters by the Dimensions given in the request.
			if ((!params.containsKey("Namespace") || params.get("Namespace").equals(point.namespace))
					&& (!params.containsKey("MetricName") || params.get("MetricName").equals(point.metricName))) {
				StringBuilder xml = new StringBuilder("<member><Namespace>" + escape(point.namespace) + "</Namespace><MetricName>"
						+ escape(point.metricName) + "</MetricName><Dimensions>");
				for (Map.Entry<String, String> dimension : point.dimensions.entrySet()) {
					xml.append("<member><Name>" + escape(dimension.getKey()) + "</Name><Value>" + escape(dimension.getValue()) + "</Value></member>");
				}
				metrics.add(xml.append("</Dimensions></member>").toString());
			}
		}
		List<String> all = new ArrayList<String>(metrics);
		// NextToken here is the plain index of the page's first metric, whereas CloudWatch hands
		// out an opaque token.
		int from = params.containsKey("NextToken") ? Integer.parseInt(params.get("NextToken")) : 0;
		int to = Math.min(all.size(), from + pageSize);
		StringBuilder xml = new StringBuilder("<ListMetricsResult><Metrics>");
		for (String metric : all.subList(from, to)) {
			xml.append(metric);
		}
		xml.append("</Metrics>");
		if (to < all.size()) {
			xml.append("<NextToken>" + to + "</NextToken>");
		}
		return xml.append("</ListMetricsResult>").toString();
	}

	private String getMetricStatistics(Map<String, String> params) {
		Instant start = Instant.parse(params.get("StartTime"));
		Instant end = Instant.parse(params.get("EndTime"));
		long period = Long.parseLong(params.get("Period"));
		Map<String, String> dimensions = dimensions(params, "");
		Map<Long, List<Point>> buckets = new TreeMap<Long, List<Point>>();
		for (Point point : points) {
			if (point.namespace.equals(params.get("Namespace")) && point.metricName.equals(params.get("MetricName"))
					&& point.dimensions.equals(dimensions) && !point.timestamp.isBefore(start) && point.timestamp.isBefore(end)) {
				long bucket = start.getEpochSecond() + (point.timestamp.getEpochSecond() - start.getEpochSecond()) / period * period;
				if (!buckets.containsKey(bucket)) {
					buckets.put(bucket, new ArrayList<Point>());
				}
				buckets.get(bucket).add(point);
			}
		}
		StringBuilder xml = new StringBuilder("<GetMetricStatisticsResult><Label>" + escape(params.get("MetricName")) + "</Label><Datapoints>");
		for (Map.Entry<Long, List<Point>> bucket : buckets.entrySet()) {
			double sum = 0;
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			for (Point point : bucket.getValue()) {
				sum += point.value;
				min = Math.min(min, point.value);
				max = Math.max(max, point.value);
			}
			int count = bucket.getValue().size();
			xml.append("<member><Timestamp>" + Instant.ofEpochSecond(bucket.getKey()) + "</Timestamp>");
			for (int i = 1; params.containsKey("Statistics.member." + i); i++) {
				String statistic = params.get("Statistics.member." + i);
				double value;
				if (statistic.equals("Average")) {
					value = sum / count;
				} else if (statistic.equals("Sum")) {
					value = sum;
				} else if (statistic.equals("Minimum")) {
					value = min;
				} else if (statistic.equals("Maximum")) {
					value = max;
				} else if (statistic.equals("SampleCount")) {
					value = count;
				} else {
					throw new IllegalArgumentException("Unknown statistic " + statistic);
				}
				xml.append("<" + statistic + ">" + value + "</" + statistic + ">");
			}
			// The Unit request parameter is ignored here, and each datapoint carries the unit of
			// the first point in its bucket. CloudWatch instead returns only points of a requested
			// Unit.
			xml.append("<Unit>" + escape(bucket.getValue().get(0).unit) + "</Unit></member>");
		}
		return xml.append("</Datapoints></GetMetricStatisticsResult>").toString();
	}

	private static String error(String code, String message) {
		return "<ErrorResponse xmlns=\"" + XMLNS + "\"><Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + escape(message)
				+ "</Message></Error><RequestId>stand-in</RequestId></ErrorResponse>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] bytes = xml.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
