package com.zentera.amf;

/**
 * Message exception.
 */
public class WLAmfException extends RuntimeException {

	/**
	 * Unchecked, so constructors and getMessage in this package can throw it without declaring it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates new exception.
	 */
	public WLAmfException() {
		super();
	}

	/**
	 * Creates new exception.
	 * 
	 * @param message error message
	 * @param cause cause of error
	 */
	public WLAmfException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates new exception.
	 * 
	 * @param message error message
	 */
	public WLAmfException(final String message) {
		super(message);
	}

	/**
	 * Creates new exception.
	 * 
	 * @param cause cause of error
	 */
	public WLAmfException(final Throwable cause) {
		super(cause);
	}
}
