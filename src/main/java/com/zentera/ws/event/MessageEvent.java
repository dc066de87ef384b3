/*
 * Event for a received text or binary message under the method name onmessage, whose string form
 * is the hex encoding of its payload.
 */
package com.zentera.ws.event;

import com.zentera.plugin.PluginUtils;

public class MessageEvent extends WebSocketEvent {
	private Object data;
	private final boolean binary;

	public MessageEvent(Object message, boolean binary) {
		this.data = message;
		this.binary = binary;
	}

	public String toString() {
		return getEncodedData();
	}

	public Object getData() {
		return data;
	}

	/**
	 * A byte array payload is encoded as is; any other payload is first turned into the
	 * platform-default bytes of its toString.
	 */
	public String getEncodedData() {
		if (data instanceof byte[]) {
			final byte[] bytes = (byte[]) data;
			return PluginUtils.byteArrayToHexString(bytes);
		} else
			return PluginUtils.byteArrayToHexString(data.toString().getBytes());
	}

	public String getMethod() {
		return "onmessage";
	}

	public boolean isBinary() {
		return binary;
	}

	@Override
	public void dispose() {
		// Drops the payload reference, so getData returns null afterwards.
		data = null;
	}
}
