-- Plain stand-in database for the Oracle and DB2 providers, whose servers can't be had here:
-- run in the local PostgreSQL, it makes the two tables their queries read, empty.
-- Each run or test fills them with its own rows.
CREATE TABLE IF NOT EXISTS V$SYSSTAT (
	NAME VARCHAR(64) NOT NULL,
	VALUE BIGINT
);

CREATE TABLE IF NOT EXISTS MON_DB_SUMMARY (
	TOTAL_APP_COMMITS BIGINT,
	TOTAL_APP_ROLLBACKS BIGINT,
	ACT_COMPLETED_TOTAL BIGINT,
	APP_RQSTS_COMPLETED_TOTAL BIGINT,
	AVG_RQST_CPU_TIME DOUBLE PRECISION,
	ROUTINE_TIME_RQST_PERCENT DECIMAL(5, 2)
);
