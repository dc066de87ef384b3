/*
 * Collects counters by running a shell command over SSH and parsing its text output. init opens
 * one password-authenticated session with host key checking off, then calls refresh. Each refresh
 * clears earlier values, runs the command on a new exec channel, waits for it to close, and passes
 * the output to addTable. refresh depends on the session that init opens, so init must run first.
 */
package com.zentera.pmm.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.zentera.pmm.core.AbstractPmmProvider;
import com.zentera.pmm.jmxpm.JMXPMConstants.ReturnCodes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs a command over SSH and reads its output as a table: the last line holds the values and the
 * nearest line above it that is not all numbers holds the counter names.
 */
public class SSHPmmProvider extends AbstractPmmProvider {

	private Session session;
	private String command;

	public SSHPmmProvider(Map<String, String> connectionMap) {
		super(connectionMap);
	}

	/**
	 * Returns 0 on success, 3 when the SSH session cannot be opened, or whatever refresh returns.
	 */
	@Override
	public int init() {
		int res = super.init();
		if (res != ReturnCodes.OK) {
			return res;
		}
		String host = connectionMap.get("host");
		// Port defaults to 22 and the command to "vmstat 1 2", whose last output line is the
		// second one-second sample.
		String port = connectionMap.getOrDefault("port", "22");
		command = connectionMap.getOrDefault("command", "vmstat 1 2");
		try {
			session = new JSch().getSession(connectionMap.get("user"), host, Integer.parseInt(port));
			session.setPassword(connectionMap.get("password"));
			session.setConfig("StrictHostKeyChecking", "no");
			session.setDaemonThread(true);
			// Waits up to 30000 ms to connect; the daemon thread flag keeps the session from
			// holding the JVM open.
			session.connect(30000);
		} catch (JSchException e) {
			logger.error("Error connecting over SSH to " + host + ":" + port, e);
			return ReturnCodes.CANNOT_ESTABLISH_CONNECTION;
		}
		return refresh();
	}

	@Override
	public int refresh() {
		// clear() runs before anything can fail, so every error return below comes after it.
		clear();
		try {
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			InputStream in = channel.getInputStream();
			channel.connect();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads the command's output until read reports end of stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			// The exit status is only set once the channel has closed, so this polls every 10 ms
			// until then.
			while (!channel.isClosed()) {
				Thread.sleep(10);
			}
			channel.disconnect();
			// A non-zero status, including -1 when no status was reported, skips parsing and
			// returns an error code.
			if (channel.getExitStatus() != 0) {
				logger.error("Command '" + command + "' failed with exit status " + channel.getExitStatus());
				return ReturnCodes.UNKNOWN_ERROR;
			}
			// The output is decoded as UTF-8 before being split into lines.
			addTable(out.toString("UTF-8"));
			return ReturnCodes.OK;
		} catch (Exception e) {
			logger.error("Error running command '" + command + "'", e);
			return ReturnCodes.UNKNOWN_ERROR;
		}
	}

	/**
	 * Example: output "r b\n1 2\n3 4" gives the rows [r,b], [1,2] and [3,4]. The values are [3,4],
	 * and [1,2] is all numbers so it is skipped. [r,b] then gives r=3 and b=4. Extra fields on
	 * either side are dropped. Nothing is added if the output has one row or no row above the last
	 * one has a non-number.
	 */
	void addTable(String output) {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : output.split("\r?\n")) {
			if (!line.trim().isEmpty()) {
				rows.add(line.trim().split("\\s+"));
			}
		}
		if (rows.isEmpty()) {
			return;
		}
		String[] values = rows.get(rows.size() - 1);
		for (int i = rows.size() - 2; i >= 0; i--) {
			String[] names = rows.get(i);
			if (!allNumbers(names)) {
				for (int j = 0; j < names.length && j < values.length; j++) {
					addValue(names[j], values[j]);
				}
				return;
			}
		}
	}

	/**
	 * A field counts as a number when Double.parseDouble accepts it, so "1e3" and "NaN" count too.
	 */
	private static boolean allNumbers(String[] fields) {
		for (String field : fields) {
			try {
				Double.parseDouble(field);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}
}
