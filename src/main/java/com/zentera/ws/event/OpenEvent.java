/*
 * Event marking a session opening under the method name onopen, printed with the session id.
 */
package com.zentera.ws.event;

import javax.websocket.Session;

public class OpenEvent extends WebSocketEvent {
	public final String type = "open";
	private Session session;

	public OpenEvent(Session session) {
		this.session = session;
	}

	public String getMethod() {
		return "onopen";
	}

	public String toString() {
		return "Open Event "
				+ (this.session == null ? "no session" : this.session.getId());
	}

	@Override
	public void dispose() {
		// Clears the session reference, after which toString prints no session.
		session = null;
	}
}
