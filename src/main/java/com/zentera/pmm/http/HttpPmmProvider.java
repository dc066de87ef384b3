/*
 * Polls an HTTP status page and turns each "Name: number" pair in its text into a value. init
 * builds the URL once, by default the server-status?auto page of the host. refresh then opens a
 * new connection on every call and hands the response stream to the line parser.
 */
package com.zentera.pmm.http;

import com.zentera.pmm.core.AbstractPmmProvider;
import com.zentera.pmm.jmxpm.JMXPMConstants.ReturnCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpPmmProvider extends AbstractPmmProvider {

	private URL url;
	
	public HttpPmmProvider(Map<String, String> connectionMap) {
		super(connectionMap);
	}

	public int init() {
		int res = super.init();
		if (res != ReturnCodes.OK) {
			return res;
		}
		
		String urlStr = connectionMap.get("url");
		if (urlStr == null || urlStr.isEmpty()) {
			urlStr = "http://{host}/server-status?auto";
		}
		String host = connectionMap.get("host");
		// With no "host" entry the placeholder stays, and the fetch below fails with code 6.
		if (host != null) {
			urlStr = urlStr.replaceAll("\\{host\\}", host);
		}
		
		logger.log("Trying to connect to :" + urlStr);
		
		try {
    		url = new URL(urlStr);
		} catch (MalformedURLException e) {
			logger.error("Error connecting, bad URL: " + urlStr, e);
			return ReturnCodes.UNKNOWN_ERROR;
		}
		return refresh();
	}

	public int refresh() {
		clear();
		// Any exception while opening or reading the page is caught and reported as UNKNOWN_ERROR
		// instead of being thrown.
		try {
			URLConnection conn = url.openConnection();
			addValuesFromInputStream(conn.getInputStream());
		} catch (Exception e) {
			logger.error("Error getting data", e);
			return ReturnCodes.UNKNOWN_ERROR;
		}
		return ReturnCodes.OK;
	}

	void addValuesFromInputStream(InputStream in) throws IOException {
		try (BufferedReader rd = new BufferedReader(new InputStreamReader(in))) {
			String line;
			// Group 1 is a name made of letters and spaces, and group 2 is a decimal number. For
			// "Total Accesses: 1234" they are "Total Accesses" and "1234", and for "CPULoad: .25"
			// they are "CPULoad" and ".25". A line with several pairs yields one value per find.
			Pattern p = Pattern.compile("([A-Za-z ]*): (\\d*\\.?\\d*)[ ]?");
			while ((line = rd.readLine()) != null) {
				Matcher matcher = p.matcher(line);
				System.out.println(line);
				while (matcher.find()) {
					System.out.println(matcher.groupCount());
					if (matcher.groupCount() == 2) {
						addValue(matcher.group(1), matcher.group(2));
					}
					for (int i = 0; i <= matcher.groupCount(); i++) {
						System.out.println("Group " + i);
						String group = matcher.group(i);
						System.out.println(i + ":" + group);
					}
				}
			}
		}
	}
}
