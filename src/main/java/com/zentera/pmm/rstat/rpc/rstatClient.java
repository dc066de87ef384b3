package com.zentera.pmm.rstat.rpc;

import java.io.IOException;
import java.net.InetAddress;

import org.acplt.oncrpc.OncRpcClientStub;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrVoid;

/**
 * ONC/RPC client of rstatd (program 100001) version 3; the port is asked from the portmapper.
 */
public class rstatClient extends OncRpcClientStub {
	public static final int RSTATPROG = 100001;
	public static final int RSTATVERS_TIME = 3;
	public static final int RSTATPROC_STATS = 1;

	/**
	 * @param host the host rstatd runs on
	 * @param protocol OncRpcProtocols.ONCRPC_UDP (17) or ONCRPC_TCP (6)
	 */
	public rstatClient(InetAddress host, int protocol) throws OncRpcException, IOException {
		// Port 0 makes the stub ask the portmapper for the rstat port.
		super(host, RSTATPROG, RSTATVERS_TIME, 0, protocol);
	}

	public statstime RSTATPROC_STATS_3() throws OncRpcException {
		statstime result = new statstime();
		// Version 3 is sent on each call; the void argument means no parameters, and the reply is
		// decoded into result.
		client.call(RSTATPROC_STATS, RSTATVERS_TIME, XdrVoid.XDR_VOID, result);
		return result;
	}
}
