/*
 * XDR codec for a pair of ints. Encoding writes tv_sec then tv_usec as two 4-byte XDR integers,
 * and decoding reads them in that same order, which both methods must keep.
 */
package com.zentera.pmm.rstat.rpc;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * XDR rstat_timeval of rstat.x: seconds and microseconds.
 */
public class rstat_timeval implements XdrAble {
	public int tv_sec;
	public int tv_usec;

	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		xdr.xdrEncodeInt(tv_sec);
		xdr.xdrEncodeInt(tv_usec);
	}

	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		tv_sec = xdr.xdrDecodeInt();
		tv_usec = xdr.xdrDecodeInt();
	}
}
