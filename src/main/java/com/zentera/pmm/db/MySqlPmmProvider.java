package com.zentera.pmm.db;

import com.zentera.pmm.jmxpm.JMXPMConstants.ReturnCodes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Reads MySQL server status values ("show status", or "show global status" for version 5.0 and later).
 */
public class MySqlPmmProvider extends AbstractDatabasePmmProvider {

	private boolean useGlobal = false;
	
	public MySqlPmmProvider(Map<String, String> connectionMap) {
		super(connectionMap);
	}

	/**
	 * The version must be read before super.init(), because super.init() runs the first refresh(),
	 * which depends on useGlobal.
	 */
	public int init() {
		String versionStr = connectionMap.get("version");
		if (versionStr != null) {
			try {
				// Only major.minor counts: for example "5.1" or "5.7.31" selects global status,
				// while "4.1" or a non-numeric value keeps plain "show status".
				double version = Double.parseDouble(versionStr.replaceFirst("^(\\d+(\\.\\d+)?)\\..*", "$1"));
				if (version >= 5.0) {
					useGlobal = true;
				}
			} catch (NumberFormatException e) {
				logger.log("Warning: supplied version is not a number, ignoring");
			}
		}
		return super.init();
	}

	protected String getDriverName() {
		return "com.mysql.jdbc.Driver";
	}

	protected String getURL(String host, String dbname) {
		if (host == null) {
			host = "localhost";
		}
		if (dbname == null) {
			dbname = "";
		}
		return "jdbc:mysql://" + host + ":3306/" + dbname;
	}

	public int refresh() {
		clear();
		// Closing the statement closes its result set, also when reading fails.
		try (Statement statement = connection.createStatement()) {
			if (useGlobal)
				statement.execute("show global status");
			else
				statement.execute("show status");
			ResultSet rs = statement.getResultSet();
			while (rs.next()) {
				// Each row is a name/value pair taken from columns 1 and 2.
				addValue(rs.getString(1), rs.getString(2));
			}
			rs.close();
			statement.close();
			return ReturnCodes.OK;
		} catch (SQLException e) {
			logger.error("Error getting data", e);
			return ReturnCodes.UNKNOWN_ERROR;
		}
	}

}
