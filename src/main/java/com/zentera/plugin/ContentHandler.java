package com.zentera.plugin;

import com.zentera.serialization.WLJavaContentHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Forwards java serialized content to the WLJavaContentHandler
 */
public class ContentHandler {

	private static final String NAME = ContentHandler.class.getName();

	private static Logger log = Logger.getLogger(NAME);

	/**
	 * Handle client requests to and/or responses from server 
	 * 
	 * @param buffer the serialized object that we need to work on
	 * @return a representation of the object
	 */
	public static String handle(final byte[] buffer) {
		log.entering(NAME, "handle");
		try {
			// No try-catch: exceptions from the delegate reach the caller, while the finally block
			// still logs the exit.
			return WLJavaContentHandler.handle(buffer);
		} finally {
			log.exiting(NAME, "handle");
		}
	}

	/**
	 * Handle client requests to and/or responses from server 
	 * 
	 * @param buffer the serialized object that we need to work on
	 * @return a representation of the object
	 */
	public static String handleResponse(final byte[] buffer) {
		// Uses a literal class name here, unlike the fully qualified NAME used when exiting.
		log.entering("ContentHandler", "handleResponse");
		try {
			return WLJavaContentHandler.handleResponse(buffer);
		} finally {
			log.exiting(NAME, "handleResponse");
		}
	}

    /**
	 * @param args
	 * @throws IOException 
	 */
	public static void main(final String[] args) throws IOException {

		// Builds a small serialized HashMap so both delegate paths can be run without a captured
		// message.
		final Map<String, String> map = new HashMap<String, String>();
		map.put("Test", "Me");
		map.put("Test2", "Me4");

		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		final ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(map);

		// Passes the same bytes to the request and the response handlers, so their outputs can be
		// compared directly.
		final byte[] dummyMessage = out.toByteArray();
		
		System.out.println("handle");
		System.out.println(handle(dummyMessage));
		System.out.println("handleResponse");
		System.out.println(handleResponse(dummyMessage));
				
	}

	
	
}
