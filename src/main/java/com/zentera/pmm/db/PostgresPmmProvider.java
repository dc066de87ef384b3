package com.zentera.pmm.db;

import java.util.Map;

/**
 * Reads the numeric columns of pg_stat_database for the connected database (or of the one-row
 * summary named by the "query" setting), the way Db2PmmProvider reads MON_DB_SUMMARY.
 */
public class PostgresPmmProvider extends Db2PmmProvider {

	public PostgresPmmProvider(Map<String, String> connectionMap) {
		// current_database() limits the statistics to the one database this connection is open on.
		super(connectionMap, "select * from pg_stat_database where datname = current_database()");
	}

	@Override
	protected String getDriverName() {
		return "org.postgresql.Driver";
	}

	@Override
	protected String getURL(String host, String dbname) {
		// The host goes into the URL unchanged, so it may carry a port as host:port.
		return "jdbc:postgresql://" + host + "/" + dbname;
	}
}
