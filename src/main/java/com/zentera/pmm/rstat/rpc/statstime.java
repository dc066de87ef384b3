/*
 * XDR codec for the rstat statistics record, used as the result object of an RPC call. xdrDecode
 * fills the public fields from the stream and xdrEncode writes them back, both in one fixed
 * sequence that must match field for field. Array lengths come from RstatConstants or are fixed at
 * three. The two nested timevals delegate to rstat_timeval.
 */
package com.zentera.pmm.rstat.rpc;

import com.zentera.pmm.rstat.RstatConstants;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * XDR statstime of rstat.x (version 3), in its wire order.
 */
public class statstime implements XdrAble {
	public int[] cp_time = new int[RstatConstants.CPUSTATES];
	public int[] dk_xfer = new int[RstatConstants.DK_NDRIVE];
	public int v_pgpgin;
	public int v_pgpgout;
	public int v_pswpin;
	public int v_pswpout;
	public int v_intr;
	public int if_ipackets;
	public int if_ierrors;
	public int if_oerrors;
	public int if_collisions;
	public int v_swtch;
	public int[] avenrun = new int[3];
	public rstat_timeval boottime = new rstat_timeval();
	public rstat_timeval curtime = new rstat_timeval();
	public int if_opackets;

	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		xdr.xdrEncodeIntFixedVector(cp_time, RstatConstants.CPUSTATES);
		xdr.xdrEncodeIntFixedVector(dk_xfer, RstatConstants.DK_NDRIVE);
		// The ten scalar counters are written in declaration order; this list must stay aligned
		// with the ten reads in xdrDecode.
		for (int value : new int[] { v_pgpgin, v_pgpgout, v_pswpin, v_pswpout, v_intr, if_ipackets, if_ierrors,
				if_oerrors, if_collisions, v_swtch }) {
			xdr.xdrEncodeInt(value);
		}
		xdr.xdrEncodeIntFixedVector(avenrun, 3);
		boottime.xdrEncode(xdr);
		curtime.xdrEncode(xdr);
		// if_opackets comes last on the wire, after both timevals, not beside the other interface
		// counters.
		xdr.xdrEncodeInt(if_opackets);
	}

	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		// Decoding replaces each array with a newly returned one of the fixed length rather than
		// filling the preallocated array.
		cp_time = xdr.xdrDecodeIntFixedVector(RstatConstants.CPUSTATES);
		dk_xfer = xdr.xdrDecodeIntFixedVector(RstatConstants.DK_NDRIVE);
		v_pgpgin = xdr.xdrDecodeInt();
		v_pgpgout = xdr.xdrDecodeInt();
		v_pswpin = xdr.xdrDecodeInt();
		v_pswpout = xdr.xdrDecodeInt();
		v_intr = xdr.xdrDecodeInt();
		if_ipackets = xdr.xdrDecodeInt();
		if_ierrors = xdr.xdrDecodeInt();
		if_oerrors = xdr.xdrDecodeInt();
		if_collisions = xdr.xdrDecodeInt();
		v_swtch = xdr.xdrDecodeInt();
		avenrun = xdr.xdrDecodeIntFixedVector(3);
		// The nested timevals are decoded in place into the objects created with the record, so
		// they must be non-null.
		boottime.xdrDecode(xdr);
		curtime.xdrDecode(xdr);
		if_opackets = xdr.xdrDecodeInt();
	}
}
