/*
 * Unchecked exception that WLJavaMessage throws for corrupted streams and write failures, and for
 * other read failures when throw_init_error is set; each constructor passes straight to
 * RuntimeException.
 */
package com.zentera.serialization;

/**
 * Unchecked exception thrown by the Java serialization plugin.
 */
public class WLJavaException extends RuntimeException {

    private static final long serialVersionUID = 1L;
     
    public WLJavaException() { super(); }
    public WLJavaException(String message)	{ super(message); }
    public WLJavaException(Throwable cause) { super(cause); }
    public WLJavaException(String message, Throwable cause) { super(message, cause); }
 }
