/*
 * Runs the PostgreSQL, Oracle, DB2 and MySQL providers against live local databases through
 * RootPmmProvider. The update helper opens its own connection per call. It seeds the V$SYSSTAT and
 * MON_DB_SUMMARY tables the Oracle and DB2 providers read, and it creates commits the PostgreSQL
 * statistics must count. The MySQL filter file is written only after the unfiltered runs, so it
 * cannot affect them.
 */
package com.zentera.pmm.db;

import static com.zentera.pmm.core.ProviderAssertions.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zentera.pmm.core.RootPmmProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database providers against the local PostgreSQL (with the Oracle/DB2 stand-in tables of
 * stubs/sql) and MariaDB that .ci/run starts, user and password "pmm".
 */
public class DatabaseProviderTest {

	/**
	 * These PostgreSQL connection settings are reused by the Oracle and DB2 providers, so their
	 * queries run against tables in this database.
	 */
	static final String STAND_IN = "url=jdbc:postgresql://localhost/pmm;user=pmm;password=pmm";

	@TempDir
	Path dir;

	/**
	 * Parameters bind by position from 1, and each call commits on its own since the connection
	 * stays in autocommit.
	 */
	static void update(String sql, Object... params) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost/pmm", "pmm", "pmm");
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
	}

	@Test
	public void postgresReadsStatsOfItsDatabase() throws Exception {
		RootPmmProvider provider = new RootPmmProvider();
		assertEquals(0, provider.init("pmm_provider=PostgreSQL;host=localhost;dbname=pmm;user=pmm;password=pmm"));
		assertEquals(Arrays.asList("Database"), Arrays.asList(provider.getHostObjList()));
		List<String> counters = Arrays.asList(provider.getCounters("Database"));
		assertTrue(counters.contains("xact_commit") && counters.contains("blks_hit"), counters.toString());
		// Text and timestamp columns of the statistics row are not counters.
		assertFalse(counters.contains("datname") || counters.contains("stats_reset"), counters.toString());
		double before = value(provider, "Database", "xact_commit");
		for (int i = 0; i < 3; i++) {
			// Matches no row but still commits, so each call adds one to xact_commit.
			update("delete from V$SYSSTAT where NAME = ?", "none");
		}
		// PostgreSQL publishes these statistics with a delay, so the test waits before refresh
		// rereads them.
		Thread.sleep(1500);
		assertEquals(0, provider.refresh());
		assertTrue(value(provider, "Database", "xact_commit") >= before + 3);

		RootPmmProvider other = new RootPmmProvider();
		// A query setting replaces the built-in statistics query, and each numeric column of its
		// row becomes a counter under Database.
		assertEquals(0, other.init("pmm_provider=PostgreSQL;" + STAND_IN + ";query=select 5 as answer, 2.5 as half"));
		assertEquals(Arrays.asList("answer=5", "half=2.5"), sorted(other.getMBeanValue("Database", new String[] { "answer", "half" })));
	}

	@Test
	public void oracleAndDb2ReadTheStandInTables() throws Exception {
		update("delete from V$SYSSTAT");
		// Each NAME/VALUE row becomes a counter named by NAME.
		update("insert into V$SYSSTAT (NAME, VALUE) values (?, ?), (?, ?)", "user commits", 42L, "physical reads", 7L);
		update("delete from MON_DB_SUMMARY");
		update("insert into MON_DB_SUMMARY (TOTAL_APP_COMMITS, TOTAL_APP_ROLLBACKS, AVG_RQST_CPU_TIME, ROUTINE_TIME_RQST_PERCENT) values (?, ?, ?, ?)",
				10L, 2L, 1.5, new java.math.BigDecimal("12.25"));

		RootPmmProvider oracle = new RootPmmProvider();
		assertEquals(0, oracle.init("pmm_provider=Oracle;" + STAND_IN));
		assertEquals(Arrays.asList("physical reads=7", "user commits=42"),
				sorted(oracle.getMBeanValue("Default", new String[] { "user commits", "physical reads" })));

		RootPmmProvider db2 = new RootPmmProvider();
		// The added text column region shows that non-numeric columns are skipped.
		assertEquals(0, db2.init("pmm_provider=DB2;" + STAND_IN + ";query=select *, 'north' as region from MON_DB_SUMMARY"));
		// Column names come back lower-cased.
		assertEquals(Arrays.asList("avg_rqst_cpu_time", "routine_time_rqst_percent", "total_app_commits", "total_app_rollbacks"),
				sorted(db2.getCounters("Database")));
		// The double column is written with six decimals, while the NUMERIC 12.25 keeps its own
		// digits; region is left out.
		assertEquals(Arrays.asList("avg_rqst_cpu_time=1.500000", "routine_time_rqst_percent=12.25", "total_app_commits=10"),
				sorted(db2.getMBeanValue("Database", new String[] { "total_app_commits", "avg_rqst_cpu_time", "routine_time_rqst_percent", "region" })));

		// A query that fails makes init return 6.
		assertEquals(6, new RootPmmProvider().init("pmm_provider=DB2;" + STAND_IN + ";query=select * from NO_SUCH_SUMMARY"));
	}

	@Test
	public void mysqlChoosesGlobalStatusByVersion() throws Exception {
		String mysql = "pmm_provider=MySQL;host=127.0.0.1;user=pmm;password=pmm;pmm-extensions-dir=" + dir;
		// 4.1 and the unparsable five both lead to session status, where the fresh connection
		// counts Com_show_status as 1.
		for (String version : new String[] { "4.1", "five" }) {
			RootPmmProvider session = new RootPmmProvider();
			assertEquals(0, session.init(mysql + ";version=" + version));
			assertEquals(1.0, value(session, "Default", "Com_show_status"), version);
		}
		RootPmmProvider global = new RootPmmProvider();
		assertEquals(0, global.init(mysql + ";version=5.5"));
		// 5.5 reads global status, which also counts the two earlier connections' calls, so the
		// value is at least 3.
		assertTrue(value(global, "Default", "Com_show_status") >= 3);

		// The default file name is found in pmm-extensions-dir without any filter-filename
		// setting.
		Files.write(dir.resolve("MySqlPmmProvider-FilterSettings.ini"), "[Threads]\nGROUP = Threads_.*\n[Traffic]\nBytes_sent = bytes sent\n".getBytes());
		RootPmmProvider grouped = new RootPmmProvider();
		assertEquals(0, grouped.init(mysql));
		assertEquals(Arrays.asList("Threads", "Traffic"), sorted(grouped.getHostObjList()));
		assertTrue(Arrays.asList(grouped.getCounters("Threads")).contains("Threads_connected"));
		assertEquals("bytes sent", grouped.getExplanation("Traffic", "Bytes_sent"));
	}
}
