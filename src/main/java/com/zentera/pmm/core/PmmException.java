/*
 * Unchecked exception that RootPmmProvider throws when a delegated call fails, keeping the
 * original throwable as its cause.
 */
package com.zentera.pmm.core;

public class PmmException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PmmException() {
	}

	public PmmException(String message) {
		super(message);
	}

	public PmmException(Throwable cause) {
		super(cause);
	}

	public PmmException(String message, Throwable cause) {
		super(message, cause);
	}
}
