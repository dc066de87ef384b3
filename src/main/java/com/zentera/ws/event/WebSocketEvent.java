/*
 * Base event that stamps its creation time in epoch milliseconds and makes subclasses supply a
 * method name and a dispose step.
 */
package com.zentera.ws.event;

public abstract class WebSocketEvent {
	private final long eventTimeMillis;

	public WebSocketEvent() {
		this.eventTimeMillis = System.currentTimeMillis();
	}

	public long getTimeMillis() {
		return eventTimeMillis;
	}

	abstract public String getMethod();

	abstract public void dispose();

}
