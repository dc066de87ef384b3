package com.zentera.amf;

import com.zentera.plugin.MessageNavigator;
import com.zentera.plugin.ObjectExplorer;
import com.zentera.plugin.PluginUtils;
import com.zentera.plugin.SetCodeGenerator;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WLAmfMessageNavigator extends MessageNavigator {

	private static Logger logger = Logger
			.getLogger(WLAmfMessageNavigator.class.getName());

	/**
	 * Makes inherited navigation emit setAMFValueExt calls instead of the base generator's output.
	 */
	@Override
	protected SetCodeGenerator getSetCodeGenerator(String name) {

		return new WLAmfSetCodeGenerator(name);
	}

	/**
	 * Generates the set code for message. The methods explores the object and
	 * calls the appropriate set methods on the message builder. It uses a
	 * set-code-generator to record the calls for the builder.
	 * 
	 * @param message
	 *            the object to set code for
	 * @param name
	 *            name of the variable used in the generated code
	 * @return the built set code
	 */
	public static String generateSetCode(final Object message,
			final String name) {

		logger.entering("MessageNavigator", "generateSetCode");

		// explore object using a set code generator as communicator
		SetCodeGenerator setCodeGenerator = new WLAmfSetCodeGenerator(name);
		// The method is static, so the generator is built here directly and the
		// getSetCodeGenerator override is not used.
		ObjectExplorer.exploreObject(message, setCodeGenerator);

		logger.exiting("MessageNavigator", "generateSetCode");

		return setCodeGenerator.getSetCode();
	}

	/**
	 * Creates a message from the given data and returns the message
	 * structure.
	 * 
	 * @param messageData
	 *            message byte data.
	 * 
	 * @return Message structure.
	 */
	public static String getMessageStructure(final byte[] messageData) {

		logger.entering("WLAmfMessageNavigator", "getMessageStructure byte[]");
		// messageData.length is read outside the try, so null input throws NullPointerException
		// without the data dump below.
		logger.info("Getting message structure. messsage-data size:"
				+ messageData.length);

		try {

			logger.finest("Creating WLAmfMessage from byte data");
			WLAmfMessage amfMessage = new WLAmfMessage(messageData);

			// Make sure the message was initialized properly before processing
			if (!amfMessage.initialized()) {

				// An uninitialized message yields null rather than an exception; callers must
				// check for it.
				return null;
			}

			logger.finest("WLAmfMessage created, getting message structure");
			String messageStructure = getMessageStructure(amfMessage
					.getObject());

			if (logger.isLoggable(Level.FINER)) {

				logger.fine(messageStructure);
			}

			logger.exiting("WLAmfMessageNavigator", "getMessageStructure byte[]");

			return messageStructure;

		} catch (RuntimeException e) {

			// Both catch paths log, dump the raw bytes, then rethrow as RuntimeException. Parse
			// failures thrown by the WLAmfMessage constructor end up here.
			logger
					.log(Level.SEVERE,
							"Runtime error occurred in getMessageStructure()",
							e);

			// Dump the message data
			PluginUtils.dumpMessage(messageData);

			throw new RuntimeException(
					"Runtime error occurred in getMessageStructure() "
							+ e.toString(), e);
		} catch (Throwable e) {

			logger
					.log(
							Level.SEVERE,
							"Unexpected error occurred in getMessageStructure()",
							e);

			// Dump the message data
			PluginUtils.dumpMessage(messageData);

			throw new RuntimeException(
					"Unexpected error occurred in getMessageStructure()", e);
		}
	}

	/**
	 * Gets the hex string representation of the AMF message and returns the
	 * message structure.
	 * 
	 * @param messageDataString
	 *            hex string data.
	 * 
	 * @return Message structure.
	 */
	public static String getMessageStructure(final String messageDataString) {

		logger.entering("WLAmfMessageNavigator", "getMessageStructure String");

		// Converts to bytes first, so both overloads share the same checks, logging and dump on
		// failure.
		byte[] messageData = PluginUtils.hexStringToByteArray(messageDataString);
		return getMessageStructure(messageData);
	}
}
