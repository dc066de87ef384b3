package com.zentera.pmm.jmxpm;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**  
 * 
 * NativeLogger. Through JNI interface passes the logger messages in testview and japi .log file
 * 
 */
public class NativeLogger {
	/**
	 * Shared by all callers. It becomes true only after the library has loaded, so if loadLibrary
	 * throws, logging stays Java-only.
	 */
	private static boolean nativeLoggerInitialized = false;
	private static NativeLogger instance = null;
	private static Logger javaLogger = Logger.getLogger(NativeLogger.class.getName());
	private native void WlTraceMsg(String message);
	private native void WlErrorMsg(String message);
	
	private NativeLogger() {
	 }
	
	/**  
	 *  Loads the PMJMX native library.
	 * 
	 */
	public static synchronized void initNativeLogger() {
		if(!nativeLoggerInitialized) {
	 		System.loadLibrary("PMJMX");
	 		nativeLoggerInitialized = true;
	 	}
	}
	/**
	 * Created lazily. Synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized NativeLogger getLogger() {
		if (instance != null) {
			return instance;
		}
		instance = new NativeLogger();
		return instance;
	}
	
	/**  
	 *  Writes debug messages. When NativeLogger is initialized writing through Logger at fine level,
	 * if is not initialized writing through Logger at info level and to console.
	 * 
	 */
	public void debug(String message) {
		// Before native initialization, debug output goes to INFO and stdout. Afterwards it goes
		// only to FINE, which the default java.util.logging level of INFO hides.
		if (nativeLoggerInitialized) {
	 		javaLogger.fine(message);
		} else {
	 		javaLogger.info(message);
	 		System.out.println(message);
		}
	}
	
	/**  
	 *  Logs the information messages.
	 * 
	 */
	public void log(String message) {
		if (nativeLoggerInitialized) {
			WlTraceMsg(message);
			javaLogger.info(message);
		} else {
			javaLogger.info(message);
		}
	}
	
	/**  
	 *  Logs the errors messages.
	 * 
	 */
	public void error(String message) {
		error(message, null);
	}
	
	/**  
	 *  Logs error messages.
	 *
	 */
	public void error(String message, Throwable t) {
		error(message, t, false);
	}
	
	/**  
	 *  Logs error messages.
	 * 
	 */
	public void error(String message, Throwable t, boolean showError) {
		if (nativeLoggerInitialized) {
			javaLogger.log(Level.SEVERE, message, t);
			// The native side receives only a string, so the stack trace is appended to the
			// message.
			WlErrorMsg(t == null ? message : message + "\n" + stackTraceToString(t));
		} else {
			javaLogger.log(Level.SEVERE, message, t);
		}
		// The dialog is modal, so this call blocks until the user closes it.
		if (showError) {
			showError(message, t);
		}
	}
	

	/**  
	 *  Displays errors message.
	 * 
	 */
	public void showError(String message, Throwable t) {
		JOptionPane pane;
		try {
			// This changes the look and feel for the whole process. A failure is only printed.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();	
		}
		
		String[] multiLineMsg = new String[] {
		        message,
		        t == null ? "" : t.toString()
		    };
		
	 	pane = new JOptionPane();

		pane.setMessage(multiLineMsg);
		pane.setMessageType(JOptionPane.ERROR_MESSAGE);
		JDialog d = pane.createDialog(null, "Error");
		d.setVisible(true);
		d.dispose();
	}
	
	public static String stackTraceToString(Throwable t) {
		if (t == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
        return sw.toString();
	}
	
	/**  
	 *  Logs warning messages.
	* 
	 */
	public void warn(String message) {
		warn(message, null);
	}
	
	/**  
	 *  Logs warning message with Throwable exception.
	 * 
	 */
	public void warn(String message, Throwable t) {
		if (nativeLoggerInitialized) {
			javaLogger.log(Level.WARNING, message, t);
	 		// Warnings go to the native trace channel, not the error channel.
	 		WlTraceMsg(t == null ? message : message + "\n" + stackTraceToString(t));
		} else {
			javaLogger.log(Level.WARNING, message, t);
		}
	}
}
