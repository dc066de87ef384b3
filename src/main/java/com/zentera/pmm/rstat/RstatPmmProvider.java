/*
 * Collects host statistics over ONC RPC (UDP) with the rstat procedure and turns each pair of
 * consecutive samples into CPU percentages, load averages and per-second rates. init resolves the
 * "host" connection setting, builds the RPC client and then calls refresh, so init has to succeed
 * before refresh can work. Each refresh clears earlier values, takes a new sample, diffs it
 * against prev_stat and, on success, keeps the new sample as prev_stat for the next call.
 * StatsValueObject gives the raw counters string keys so addDiffValue can fetch the same counter
 * from both samples by name.
 */
package com.zentera.pmm.rstat;

import com.zentera.pmm.core.AbstractPmmProvider;
import com.zentera.pmm.jmxpm.JMXPMConstants.ReturnCodes;
import com.zentera.pmm.rstat.rpc.rstatClient;
import com.zentera.pmm.rstat.rpc.rstat_timeval;
import com.zentera.pmm.rstat.rpc.statstime;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcProtocols;
import org.acplt.oncrpc.OncRpcTimeoutException;

/*-
 * The RSTAT Plugin provides real-time system statistics
 * on a local and remote hosts.
 */
public class RstatPmmProvider extends AbstractPmmProvider {

	private String host;
	private rstatClient client;

	/**
	 * Sample from the last successful refresh; while it is null, refresh takes two samples one
	 * second apart so the very first call already has an interval to divide by.
	 */
	private statstime prev_stat = null;

	/**
	 * Constructor
	 * 
	 * @param connectionMap
	 *            Plugin connection settings
	 */
	public RstatPmmProvider(Map<String, String> connectionMap) {
		super(connectionMap);
	}

	@Override
	// resolve the host, create the RPC client and fetch the first data
	public int init() {

		int res = super.init();
		if (res != ReturnCodes.OK)
			return res;

		// initializing RPC client
		host = connectionMap.get("host");
		try {

			// An unresolvable host name, or an RPC or I/O failure while creating the client, each
			// end init with CANNOT_ESTABLISH_CONNECTION before any sample is taken.
			InetAddress inetAddress = InetAddress.getByName(host);
			client = new rstatClient(inetAddress, OncRpcProtocols.ONCRPC_UDP);
		} catch (UnknownHostException e) {
			logger.error("Error getting host address:" + host, e);
			return ReturnCodes.CANNOT_ESTABLISH_CONNECTION;
		} catch (OncRpcException e) {
			logger.error("RPC Exception connecting to host:" + host, e);
			return ReturnCodes.CANNOT_ESTABLISH_CONNECTION;
		} catch (IOException e) {
			logger.error("IO Exception connecting to host:" + host, e);
			return ReturnCodes.CANNOT_ESTABLISH_CONNECTION;
		}

		// The first refresh fills prev_stat, so the result of init also tells whether statistics
		// can actually be read from the host.
		return refresh();

	}

	@Override
	//this function refreshes the gathered statistics
	public int refresh() {

		// clear previous data
		clear();

		try {

			logger.debug("refreshing RSTAT:" + host);

			// Get stats the first time
			if (prev_stat == null) {
				logger.log("Getting first RSTAT stats");
				prev_stat = getStats();
				try {
					// Waiting 1 second
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}

			// getStats otherwise returns a sample or throws, so this only catches a null reply
			// from the RPC call.
			if (prev_stat == null) {
				logger.error("Cannot get statistics");
				return ReturnCodes.UNKNOWN_ERROR;
			}

			statstime host_stat = getStats();

			// difftime in seconds
			long deltaTimeMicroseconds = timeval_diff(host_stat.curtime,
					prev_stat.curtime);
			// Microseconds to seconds, e.g. 1,250,000 gives 1.25; every rate below is divided by
			// this value.
			double deltaTime = deltaTimeMicroseconds / 1e6;
			// Identical sample times leave no interval for rates, so the call returns OK with the
			// values already cleared and prev_stat unchanged.
			if (deltaTime == 0) {
				logger.warn("Warning: deltaTime=0"
						+ ", meaning RSTAT refresh was called immediately");
				return ReturnCodes.OK;
			}

			// Putting data into the map for diff'ing
			StatsValueObject statValue = new StatsValueObject(host_stat);
			StatsValueObject prevValue = new StatsValueObject(prev_stat);

			// CPU Stats
			double du = host_stat.cp_time[0] - prev_stat.cp_time[0];
			double dn = host_stat.cp_time[1] - prev_stat.cp_time[1];
			double ds = host_stat.cp_time[2] - prev_stat.cp_time[2];
			double di = host_stat.cp_time[3] - prev_stat.cp_time[3];
			// cp_time holds cumulative ticks read as user, nice, system and idle; percentages come
			// from tick differences, e.g. 30, 0, 10 and 60 ticks give User 30, Nice 0, System 10,
			// Idle 60 and Total 40.
			double sum = du + dn + ds + di;
			double total = du + dn + ds; // not counting idle

			// corner case - no CPU ticks elapsed
			if (sum == 0) {
				// Setting sum to 1 and total to 0 avoids dividing by zero and reports every CPU
				// value as 0 when no ticks elapsed.
				sum = 1;
				total = 0;
			}

			addValue("CPU Usage", "User", Double.valueOf(du / sum * 100.0));
			addValue("CPU Usage", "Nice", Double.valueOf(dn / sum * 100.0));
			addValue("CPU Usage", "System", Double.valueOf(ds / sum * 100.0));
			addValue("CPU Usage", "Idle", Double.valueOf(di / sum * 100.0));
			addValue("CPU Usage", "Total", Double.valueOf(total / sum * 100.0));

			// Load average
			addValue("Load Average", "Last minute", Double
					.valueOf((double) host_stat.avenrun[0] / RstatConstants.FSCALE));
			// avenrun values are fixed point with FSHIFT fractional bits, so dividing by FSCALE
			// (256) turns 512 into a load of 2.0.
			addValue("Load Average", "Last 5 minutes", Double
					.valueOf((double) host_stat.avenrun[1] / RstatConstants.FSCALE));
			addValue("Load Average", "Last 15 minutes", Double
					.valueOf((double) host_stat.avenrun[2] / RstatConstants.FSCALE));

			// Disk Operations
			double total_trafic = 0;
			// One entry per element of dk_xfer; the "disk"+i keys match the ones StatsValueObject
			// builds, and Total is the sum of the per-second transfer rates.
			for (int i = 0; i < host_stat.dk_xfer.length; i++) {
				total_trafic += addDiffValue("Disk Operations", "Disk " + i, "disk" + i,
						deltaTime, statValue, prevValue);
			}
			addValue("Disk Operations", "Total", Double.valueOf(total_trafic));

			// Paging
			double total_page = 0;
			// Each group Total is the sum of the rates returned by addDiffValue, not a counter of
			// its own.
			total_page += addDiffValue("Paging", "Page in", "v_pgpgin", deltaTime,
					statValue, prevValue);
			total_page += addDiffValue("Paging", "Page out", "v_pgpgout",
					deltaTime, statValue, prevValue);
			addValue("Paging", "Total", Double.valueOf(total_page));

			// Swapping
			double total_swap = 0;
			total_swap += addDiffValue("Swapping", "Swap in", "v_pswpin",
					deltaTime, statValue, prevValue);
			total_swap += addDiffValue("Swapping", "Swap out", "v_pswpout",
					deltaTime, statValue, prevValue);
			addValue("Swapping", "Total", Double.valueOf(total_swap));

			// Interrupts
			addDiffValue("Interrupts", "Total", "v_intr", deltaTime, statValue,
					prevValue);

			// Collisions
			addDiffValue("Collisions", "Total", "if_collisions", deltaTime,
					statValue, prevValue);

			// Context Switches
			addDiffValue("Context Switches", "Total", "v_swtch", deltaTime, statValue,
					prevValue);

			// Network Packets
			double total_packets = 0;
			total_packets += addDiffValue("Network Packets", "Received packets",
					"if_ipackets", deltaTime, statValue, prevValue);
			total_packets += addDiffValue("Network Packets", "Sent packets",
					"if_opackets", deltaTime, statValue, prevValue);
			addValue("Network Packets", "Total", Double.valueOf(total_packets));

			// Network Errors
			double total_errors = 0;
			total_errors += addDiffValue("Network Errors", "Input errors",
					"if_ierrors", deltaTime, statValue, prevValue);
			total_errors += addDiffValue("Network Errors", "Ouptut errors",
					"if_oerrors", deltaTime, statValue, prevValue);
			addValue("Network Errors", "Total", Double.valueOf(total_errors));

			// Update prev_stat
			prev_stat = host_stat;

			return ReturnCodes.OK;

		} catch (OncRpcException e) {
			// On an RPC or I/O failure prev_stat keeps the older sample, so the next successful
			// refresh computes rates over the longer interval.
			logger.error("ONC/RPC Error getting data", e);
			return ReturnCodes.UNKNOWN_ERROR;
		} catch (IOException e) {
			logger.error("IO Exception getting data", e);
			return ReturnCodes.UNKNOWN_ERROR;

		}
	}

	/**
	 * Only timeouts are retried, for up to five attempts with 0.5 s pauses; other RPC or I/O
	 * exceptions propagate at once, and after the fifth timeout the last timeout is rethrown.
	 */
	private statstime getStats() throws IOException, OncRpcException {

		// five retries, sleeping 0.5 seconds between them
		int retries = 5;
		OncRpcTimeoutException lastTimeout =null;

		while (retries-- > 0) {
			try {
				return client
						.RSTATPROC_STATS_3();
			} catch (OncRpcTimeoutException e) {
				lastTimeout=e; 
				logger.warn("RCP timeout, retries left:" + retries, e);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
				}
			}
		}
		//exception wasn't returned from within the loop
		throw lastTimeout;
	}

	/**
	 * Records and returns the per-second rate of one named counter, e.g. a counter rising from
	 * 1000 to 1500 with deltaTime 0.5 gives 1000 per second; a key missing from either object
	 * reads as 0 through StatsValueObject.get.
	 */
	private double addDiffValue(String hostObj, String counter, String statName,
			double deltaTime, StatsValueObject statValue,
			StatsValueObject prevValue) {
		
		double prev_value = prevValue.get(statName);
		double curr_value = statValue.get(statName);
		double diff_value = (curr_value - prev_value) / deltaTime;
		addValue(hostObj, counter, Double.valueOf(diff_value));
		return diff_value; // returning diff value
	}

	/**
	 * Difference between two timevals in microseconds
	 * 
	 * @param end_time
	 *            recent timeval
	 * @param start_time
	 *            earlier timeval
	 * @return difference
	 */
	private long timeval_diff(rstat_timeval end_time, rstat_timeval start_time) {

		rstat_timeval difference = new rstat_timeval();

		difference.tv_sec = end_time.tv_sec - start_time.tv_sec;
		difference.tv_usec = end_time.tv_usec - start_time.tv_usec;

		/*
		 * Using while instead of if below makes the code slightly more robust.
		 */

		while (difference.tv_usec < 0) {
			// Borrows a second while microseconds are negative, e.g. 10 s 200000 µs minus 9 s
			// 900000 µs gives 1 s and -700000 µs, then 0 s and 300000 µs.
			difference.tv_usec += 1000000;
			difference.tv_sec--;
		}

		// The 1000000L literal makes the multiplication long, so a large second count cannot
		// overflow int arithmetic.
		return 1000000L * difference.tv_sec + difference.tv_usec;
	}

}
