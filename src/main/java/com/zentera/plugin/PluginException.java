package com.zentera.plugin;

/**
 * Plugin exception.
 */
public class PluginException extends RuntimeException {

	/**
	 * Serialization id of this exception; it holds no state beyond what RuntimeException keeps.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates new exception.
	 * 
	 * @param message error message
	 * @param cause cause of error
	 */
	public PluginException(final String message, final Throwable cause) {
		// Unchecked, so plugin code can throw it without declaring it; the cause is kept for the
		// stack trace.
		super(message, cause);
	}

	/**
	 * Creates new exception.
	 * 
	 * @param message error message
	 */
	public PluginException(final String message) {
		super(message);
	}
}
