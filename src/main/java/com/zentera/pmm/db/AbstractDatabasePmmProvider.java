/*
 * Connects a provider to a relational database over JDBC and takes a first sample of data.
 * Subclasses supply the driver class and a URL template. init loads the driver, builds the URL
 * from the connection map and opens the shared connection. It then calls refresh, which each
 * subclass implements against that connection.
 */
package com.zentera.pmm.db;

import com.zentera.pmm.core.AbstractPmmProvider;
import com.zentera.pmm.core.PmmException;
import com.zentera.pmm.jmxpm.JMXPMConstants.ReturnCodes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

public abstract class AbstractDatabasePmmProvider extends AbstractPmmProvider {

	/**
	 * Set by init and used by every subclass refresh; it stays null until init gets past the
	 * connect step.
	 */
	protected Connection connection;
	
	protected abstract String getDriverName();
	protected abstract String getURL(String host, String dbname);
	
	public AbstractDatabasePmmProvider(Map<String, String> connectionMap) {
		super(connectionMap);
	}

	public int init() {
		int res = super.init();
		if (res != ReturnCodes.OK) {
			return res;
		}
		
		// 1. Load driver:
		try {
			Class.forName(getDriverName());
		} catch (ClassNotFoundException e) {
			logger.error("Could not find database driver " + getDriverName(), e, true);
			return ReturnCodes.REQUIRED_LIBRARY_NOT_FOUND;
		}
		
		// 2. Get connection string
		String url = connectionMap.get("url");
		// An explicit "url" entry wins; only when it is missing or empty are "host" and "dbname"
		// passed to the subclass template.
		if (url == null || url.isEmpty()) {
			String host = connectionMap.get("host");
			String dbname = connectionMap.get("dbname");
			url = getURL(host, dbname);
		}
		String user = connectionMap.get("user");
		String password = connectionMap.get("password");
		
		// 3. Connect
		logger.debug("Trying to connect to " + url + " with " + user + "/*****");
		try {
			connection = DriverManager.getConnection(url,user,password);
		} catch (SQLException e) {
			logger.log("Error connecting to database" + e.toString());
			logger.error("Error connecting to database", e, true);
			return ReturnCodes.CANNOT_ESTABLISH_CONNECTION;
		}
		logger.debug("Connected");
		
		// 4. Do refresh for first time:
		try {
			// A refresh that throws is wrapped in PmmException, while a non-OK code it returns is
			// passed back as is.
			res = refresh();
		} catch (Exception e) {
			logger.error("Failed to get data " + e.getMessage(), e, true);
			throw new PmmException("Failed to get data " + e.getMessage(), e);
		}
		if (res != ReturnCodes.OK) {
			return res;
		}

		return ReturnCodes.OK;
	}
}
