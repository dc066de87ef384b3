/*
 * Fetches text over HTTP GET with basic authentication for both host and metric listings. The
 * constructor builds the Authorization header once, and both public methods hand their URI to
 * performHttpRequest unchanged. Each request opens and closes its own HTTP client, so no
 * connection state is kept between calls. The body is returned only for status 200 with a
 * non-empty body. Rejected logins raise LoginFailedException, and every other failure is wrapped
 * in PmmException.
 */
package com.zentera.pmm.nagios.utils;

import com.zentera.pmm.core.PmmException;
import com.zentera.pmm.jmxpm.NativeLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class NagiosHttpConnector implements NagiosConnector {

	protected NativeLogger logger = NativeLogger.getLogger();
	/**
	 * Full header value, "Basic " plus the encoded credentials; it is set once in the constructor
	 * and sent unchanged with every request.
	 */
	String authorizationHeaderValue = null;

	public NagiosHttpConnector(String username, String password) {
		String usernameAndPassword = username + ":" + password;
		 // getBytes() uses the platform default charset, so how non-ASCII credentials are encoded
		 // depends on the JVM's settings.
		 authorizationHeaderValue = "Basic " + DatatypeConverter.printBase64Binary(usernameAndPassword.getBytes());
	
	}

	@Override
	public String getHostsList(String uri) {
		// The URI alone decides what is fetched; this method and getMetricsList behave
		// identically.
		return performHttpRequest(uri);
	}


	@Override
	public String getMetricsList(String uri) {
		return performHttpRequest(uri);
	}

	
	private String getAuthorizationHeaderValue() {
		return authorizationHeaderValue;
	}

	private String performHttpRequest(String uri) {
		// Performs an HttpGet with basic authentication
		// Closing the client also closes the response and its connection.
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			// A fresh client per call means nothing is pooled or reused across requests.
			HttpGet httpGet = new HttpGet(uri );
			httpGet.addHeader("Authorization",  getAuthorizationHeaderValue());
			CloseableHttpResponse response = null;
			try {
				response = httpclient.execute(httpGet);
			} catch (IOException e) {
				// A failure to get any response at all, such as a refused connection, ends here
				// before any status is checked.
				throw new PmmException("performHttpRequest 1 ", e);
			}

			// 401, 403 and 407 are all treated as a login failure; any other status but 200, such as
			// 404 or 500, is an error too.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED
					|| response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN || response.getStatusLine().getStatusCode() == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
				logger.error("Failed to Login with status code: " + response.getStatusLine(), null, true);
				throw new LoginFailedException("Failed to Login with status code: " + response.getStatusLine().getStatusCode());

			}
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new PmmException("performHttpRequest, status: " + response.getStatusLine());
			}
		
			logger.debug("performHttpRequest GET Response Status: "
					+ response.getStatusLine().getStatusCode());
			BufferedReader reader = null;
			try {
				// InputStreamReader without a charset decodes the body with the platform default
				// charset.
				reader = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent()));
			} catch (Exception e) {
				throw new PmmException("performHttpRequest 2 ", e);
			}
			String inputLine;
			StringBuffer responseText = new StringBuffer();
			try {
				// readLine strips line terminators, so lines are joined with no separator, for
				// example a body of "a\nb" is returned as "ab".
				while ((inputLine = reader.readLine()) != null) {
					responseText.append(inputLine);
				}
			} catch (IOException e) {
				throw new PmmException("performHttpRequest, read", e);
			}
			try {
				reader.close();
			} catch (IOException e) {
				throw new PmmException("performHttpRequest, close connection", e);
			}
			logger.debug("performHttpRequest, response: " + responseText.toString());

			// A body made only of empty lines also ends with length 0, so it is rejected like an
			// empty body.
			if (responseText.length() == 0) {
				throw new PmmException("Empty response for metrics"
						+ response.toString() + ", Headers:"
						+ Arrays.deepToString(response.getAllHeaders()));
			}
			return responseText.toString();
		} catch (IOException e) {
			throw new PmmException("performHttpRequest, close connection", e);
		}
	}

}
