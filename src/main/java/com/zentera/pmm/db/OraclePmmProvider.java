/*
 * Samples an Oracle instance by reading every NAME and VALUE row of the V$SYSSTAT view and adding
 * each pair as a value, with VALUE read as a string.
 */
package com.zentera.pmm.db;

import com.zentera.pmm.jmxpm.JMXPMConstants.ReturnCodes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class OraclePmmProvider extends AbstractDatabasePmmProvider {

	public OraclePmmProvider(Map<String, String> connectionMap) {
		super(connectionMap);
	}

	@Override
	protected String getDriverName() {
		return "oracle.jdbc.driver.OracleDriver";
	}

	@Override
	protected String getURL(String host, String dbname) {
		// Builds a thin-driver URL on port 1521 with dbname as the SID; host "db1" and dbname
		// "ORCL" give jdbc:oracle:thin:@db1:1521:ORCL.
		return "jdbc:oracle:thin:@" + host + ":1521:" + dbname;
	}

	public int refresh() {
		clear();
		// Closing the statement closes its result set, also when reading fails.
		try (Statement statement = connection.createStatement()) {
			statement.execute("SELECT NAME, VALUE FROM V$SYSSTAT");
			ResultSet rs = statement.getResultSet();
			while (rs.next()) {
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
