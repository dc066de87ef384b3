package com.zentera.pmm.newrelic.utils;

import com.zentera.pmm.jmxpm.NativeLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Handle all interaction with NewRelic
 * in particular, all http requests should be made here
 */
public class NewRelicConnector {

    protected static NativeLogger logger = NativeLogger.getLogger();
	
    /**
	 * Sends request to NewRelic to get applications list
	 */
    public static String getApplicationsList(String NewRelicApplicationListURI, String NewRelicAPIKey) throws Exception {
    	return performHttpRequest(NewRelicApplicationListURI, NewRelicAPIKey);
    }
    
    /**
     * Send request to NewRelic to get metrics list
     * @param applicationID replaces the "xxxxxxxx" placeholder in the URI
     */
    public static String getMetricsList(String NewRelicApplicationListURI, String NewRelicAPIKey, String applicationID) throws Exception {
    	
    	// Only the first "xxxxxxxx" match matters in practice, but every occurrence is replaced; a
    	// null applicationID throws before any request is sent.
    	NewRelicApplicationListURI = NewRelicApplicationListURI.replace("xxxxxxxx", applicationID);
    	return performHttpRequest(NewRelicApplicationListURI, NewRelicAPIKey);
    }
    
    /**
     * Sends request to NewRelic to get metrics data
     * @param applicationID replaces the "xxxxxxxx" placeholder in the URI
     * @param metricNames
	 */
    public static String getMetricsDataList(String NewRelicMetricsDataURI,
			String NewRelicAPIKey, String applicationID,
			ArrayList<String> metricNames) throws Exception{

        NewRelicMetricsDataURI = NewRelicMetricsDataURI.replace("xxxxxxxx", applicationID);   
        
        String metricQuery="";
        for (String metricName : metricNames) {
        	// Each name is URL-encoded so '/' and spaces survive as one names[] entry; the
        	// trailing '&' is what lets the fixed suffix below be appended directly.
        	metricQuery+="names[]="+URLEncoder.encode(metricName, "UTF8")+"&";
        }
        // The URI must not already carry a query string, since a second '?' is added here; with an
        // empty list this yields "?summarize=true&raw=true".
        NewRelicMetricsDataURI +="?"+metricQuery;
      
        NewRelicMetricsDataURI +="summarize=true&raw=true";

        return performHttpRequest(NewRelicMetricsDataURI, NewRelicAPIKey);
	}

    /**
     * Sends request to NewRelic to get metrics data
     * @param applicationID replaces the "xxxxxxxx" placeholder in the URI
     * @param metricNames
     */
    public static String getMetricsDataList(String NewRelicMetricsDataURI,
            String NewRelicAPIKey, String applicationID,
            String[] metricNames) throws Exception{	
        
        // Same placeholder rule as the list overload; the two overloads must build identical query
        // strings.
        NewRelicMetricsDataURI = NewRelicMetricsDataURI.replace("xxxxxxxx", applicationID);   
        
        String metricQuery="";
        for (int index=0;index < metricNames.length;index++) {
            metricQuery+="names[]="+URLEncoder.encode(metricNames[index], "UTF8")+"&";
        }
        NewRelicMetricsDataURI +="?"+metricQuery;
      
        NewRelicMetricsDataURI +="summarize=true&raw=true";

        return performHttpRequest(NewRelicMetricsDataURI, NewRelicAPIKey);
    }

    /**
     * 
     * @param uri is URI to make GET request
     * @throws Exception
     */
    public static String performHttpRequest(String uri, String NewRelicAPIKey) throws Exception {
    	
    	//create connection object
    	DefaultHttpClient httpClient = new DefaultHttpClient();
		
		try {
			//create GET object
			HttpGet httpGet = new HttpGet(uri);
		
			//add API key
			httpGet.addHeader("X-Api-Key", NewRelicAPIKey);

			//open connection and get response
			HttpResponse httpResponse = null;
			try {
				httpResponse = httpClient.execute(httpGet);
		    } catch (Exception e2) {
				logger.error("performHttpRequest 1 ",e2);
				throw e2;
			}
		
			// The status code is only logged; a non-2xx response body is still read and returned as if
			// it were data.
			logger.debug("performHttpRequest GET Response Status: " +  httpResponse.getStatusLine().getStatusCode());
		
			//read response
			BufferedReader reader = null;
		
			try {
				// The reader uses the platform default charset, not the response's declared encoding.
				reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			}catch(Exception e) {
				logger.error("performHttpRequest 2 ",e);
				throw e;
			}
		
			StringBuffer content = new StringBuffer();
			String inputLine=null;
			try {
				// readLine drops line breaks, so multi-line bodies are joined without separators; fine
				// for JSON, lossy for text.
				while ((inputLine = reader.readLine()) != null) {
					content.append(inputLine);
				}
			}catch(IOException ce) {
				logger.error("performHttpRequest, read",ce);
				throw ce;
			}
		
			try {
				reader.close();
			} catch (IOException ce2) {
				logger.error("performHttpRequest, close connection",ce2);
				throw ce2;
			}
		
			logger.debug("performHttpRequest, response: " + content.toString());
	
			return content.toString();
		} finally {
			// A new client is created per call; shutting it down closes its connection, also when
			// reading failed.
			httpClient.getConnectionManager().shutdown();
		}
    }
}
