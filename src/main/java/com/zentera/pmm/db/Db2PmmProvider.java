/*
 * Samples a DB2 database by running one summary query and publishing its numeric columns as values
 * in the "Database" group. The query defaults to the MON_DB_SUMMARY select. A "query" entry in the
 * connection map overrides that default, both here and for subclasses that pass another default.
 */
package com.zentera.pmm.db;

import com.zentera.pmm.jmxpm.JMXPMConstants.ReturnCodes;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class Db2PmmProvider extends AbstractDatabasePmmProvider {

	private final String query;
	
	public Db2PmmProvider(Map<String, String> connectionMap) {
		this(connectionMap, "select * from MON_DB_SUMMARY");
	}

	/**
	 * For providers that read the numeric columns of another one-row summary by default.
	 */
	protected Db2PmmProvider(Map<String, String> connectionMap, String defaultQuery) {
		super(connectionMap);
		this.query = connectionMap.getOrDefault("query", defaultQuery);
	}

	@Override
	protected String getDriverName() {
		return "com.ibm.db2.jcc.DB2Driver";
	}

	@Override
	protected String getURL(String host, String dbname) {
		return "jdbc:db2://" + host + "/" + dbname;
	}

	@Override
	public int refresh() {
		clear();
		// Closing the statement closes its result set, also when reading fails.
		try (Statement statement = connection.createStatement()) {
			statement.execute(query);
			ResultSet rs = statement.getResultSet();
			ResultSetMetaData metaData = rs.getMetaData();
			// Every row is read, and each row adds its values under the same column names.
			while (rs.next()) {
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					String columnName = metaData.getColumnName(i);
					Object val = rs.getObject(i);
					try {
						if (val != null) {
							// Nulls are skipped and non-numeric columns are only logged. A Double
							// is added as a Number, while any other Number, such as an Integer or
							// BigDecimal, is added as its string form.
							if (! (val instanceof Number)) {
								logger.debug("Column '" + columnName + "' is not numeric. " + val.getClass().getName() + ", " + val);
							} else if (val instanceof Double) {
								addValue("Database", columnName, (Number) val);
							} else {
								addValue("Database", columnName, val.toString());
							}
						}
					} catch (Exception e) {
						// A failure on one column is logged and the loop goes on with the next
						// column, so one bad value does not drop the rest of the sample.
						logger.warn("Error evaluating column " + columnName, e);
					}
				}
				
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
