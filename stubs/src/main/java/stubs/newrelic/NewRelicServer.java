/*
 * Stand-in for the New Relic REST API v2, which can't be reached from here: a small HTTP server on a
 * localhost port answering what NewRelicPmmProvider asks (applications.json,
 * applications/{id}/metrics.json and applications/{id}/metrics/data.json) from a JSON data file,
 * read again on every request:
 *
 *   {"apiKey": "...", "applications": [{"id": 1, "name": "Shop",
 *     "metrics": {"Apdex": {"value": [0.9, 1.0]}, "CPU/User Time": {"average_value": [10, 20]}}}]}
 *
 * Each metric maps its value names to samples; data.json answers one timeslice per known requested
 * name, each value being the mean of its samples. A wrong X-Api-Key gets 401 and an error body.
 * Start: java stubs.newrelic.NewRelicServer PORT DATA_FILE (root URL http://localhost:PORT/v2/).
 */
package stubs.newrelic;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewRelicServer {
	private static final Pattern APPLICATION = Pattern.compile("/v2/applications/(\\d+)/metrics(/data)?\\.json");
	private final ObjectMapper mapper = new ObjectMapper();
	private final File data;

	public NewRelicServer(File data) {
		this.data = data;
	}

	public static HttpServer start(int port, File data) throws IOException {
		final NewRelicServer standIn = new NewRelicServer(data);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/v2/", exchange -> {
			try {
				standIn.answer(exchange);
			} catch (Exception e) {
				standIn.send(exchange, 500, error(e.toString()));
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("New Relic stand-in at http://localhost:" + args[0] + "/v2/");
	}

	@SuppressWarnings("unchecked")
	private void answer(HttpExchange exchange) throws IOException {
		Map<String, Object> content = mapper.readValue(data, Map.class);
		if (!String.valueOf(content.get("apiKey")).equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
			send(exchange, 401, error("The API key provided is invalid"));
			return;
		}
		List<Map<String, Object>> applications = (List<Map<String, Object>>) content.get("applications");
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/v2/applications.json")) {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> application : applications) {
				Map<String, Object> entry = new LinkedHashMap<String, Object>();
				entry.put("id", application.get("id"));
				entry.put("name", application.get("name"));
				// Every application here reports health_status "unknown" and no fields beyond id
				// and name. New Relic gives the application's actual status and more details.
				entry.put("health_status", "unknown");
				list.add(entry);
			}
			send(exchange, 200, Collections.singletonMap("applications", list));
			return;
		}
		Matcher matcher = APPLICATION.matcher(path);
		Map<String, Object> application = null;
		for (Map<String, Object> candidate : applications) {
			if (matcher.matches() && matcher.group(1).equals(String.valueOf(candidate.get("id")))) {
				application = candidate;
			}
		}
		if (application == null) {
			send(exchange, 404, error("Not found: " + path));
			return;
		}
		Map<String, Map<String, List<Number>>> metrics = (Map<String, Map<String, List<Number>>>) application.get("metrics");
		List<Object> list = new ArrayList<Object>();
		if (matcher.group(2) == null) {
			// All metrics of the application are listed in one answer here. The name filter and
			// paging that New Relic applies to metrics.json are not done.
			for (Map.Entry<String, Map<String, List<Number>>> metric : metrics.entrySet()) {
				Map<String, Object> entry = new LinkedHashMap<String, Object>();
				entry.put("name", metric.getKey());
				entry.put("values", new ArrayList<String>(metric.getValue().keySet()));
				list.add(entry);
			}
			send(exchange, 200, Collections.singletonMap("metrics", list));
			return;
		}
		for (String name : requestedNames(exchange.getRequestURI().getRawQuery())) {
			Map<String, List<Number>> samples = metrics.get(name);
			if (samples == null) {
				continue;
			}
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, List<Number>> value : samples.entrySet()) {
				double sum = 0;
				for (Number sample : value.getValue()) {
					sum += sample.doubleValue();
				}
				values.put(value.getKey(), value.getValue().isEmpty() ? null : sum / value.getValue().size());
			}
			Map<String, Object> timeslice = new LinkedHashMap<String, Object>();
			// The timeslice times are fixed, and the from, to, period and summarize parameters
			// that New Relic honours are ignored. Each value is therefore the mean of all samples
			// in the file.
			timeslice.put("from", "2000-01-01T00:00:00+00:00");
			timeslice.put("to", "2000-01-01T00:30:00+00:00");
			timeslice.put("values", values);
			Map<String, Object> entry = new LinkedHashMap<String, Object>();
			entry.put("name", name);
			entry.put("timeslices", Collections.singletonList(timeslice));
			list.add(entry);
		}
		send(exchange, 200, Collections.singletonMap("metric_data", Collections.singletonMap("metrics", list)));
	}

	private static List<String> requestedNames(String query) throws IOException {
		List<String> names = new ArrayList<String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), "UTF-8").equals("names[]")) {
				names.add(URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return names;
	}

	private static Object error(String title) {
		return Collections.singletonMap("error", Collections.singletonMap("title", title));
	}

	private void send(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = mapper.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
