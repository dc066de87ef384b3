/*
 * Event wrapping a throwable under the method name onerror; getEx and getData return the same
 * stored throwable, and dispose leaves it in place.
 */
package com.zentera.ws.event;

public class ErrorEvent extends WebSocketEvent {
	public final Throwable data;
	public final String type = "error";

	public ErrorEvent(Throwable thr) {
		this.data = thr;
	}

	public Throwable getEx() {
		return data;
	}

	public Throwable getData() {
		return data;
	}

	public String getMethod() {
		return "onerror";
	}

	public String toString() {
		return "Error Event " + data.toString();
	}

	@Override
	public void dispose() {

	}
}
