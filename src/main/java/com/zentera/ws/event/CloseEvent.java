/*
 * Event carrying a WebSocket close reason, reported under the method name onclose and printed as
 * the reason's own text.
 */
package com.zentera.ws.event;

import javax.websocket.CloseReason;

public class CloseEvent extends WebSocketEvent {
	private final CloseReason closeReason;

	public CloseEvent(CloseReason closeReason) {
		this.closeReason = closeReason;
	}

	@Override
	public String toString() {
		return closeReason.toString();
	}

	@Override
	public String getMethod() {
		return "onclose";
	}

	@Override
	public void dispose() {

	}
}
