package com.zentera.amf;

import com.zentera.plugin.BaseMessage;
import com.zentera.plugin.PluginUtils;

import flex.messaging.io.ClassAliasRegistry;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.AmfMessageDeserializer;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.AmfTrace;
import flex.messaging.io.amf.MessageBody;
import flex.messaging.messages.ErrorMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AMF message.
 */
public class WLAmfMessage extends BaseMessage {

	/** Serialization context. */
	private SerializationContext mSerializationContext;

	/** Logger. */
	private static Logger logger = Logger.getLogger(WLAmfMessage.class
			.getName());

	static {
		// DS Classes that we support - make sure these get deserialized into
		// correct type (e.g. CommandMessageExt etc.)
		ClassAliasRegistry.getRegistry().registerAlias("DSK",
				"flex.messaging.messages.AcknowledgeMessageExt");
		// Registration goes into the shared alias registry when the class loads, so it applies to
		// every later deserialization in the process.
		ClassAliasRegistry.getRegistry().registerAlias("DSC",
				"flex.messaging.messages.CommandMessageExt");
		ClassAliasRegistry.getRegistry().registerAlias("DSA",
				"flex.messaging.messages.AsyncMessageExt");
		ClassAliasRegistry.getRegistry().registerAlias("DSD",
				"flex.data.messages.DataMessageExt");
		ClassAliasRegistry.getRegistry().registerAlias("DSP",
				"flex.data.messages.PagedMessageExt");
		ClassAliasRegistry.getRegistry().registerAlias("DSQ",
				"flex.data.messages.SequencedMessageExt");
		ClassAliasRegistry.getRegistry().registerAlias("DSU",
				"flex.data.messages.UpdateCollectionMessageExt");

		// This avoids the ItemIdentity object from being used when
		// deserializing the message.
		ClassAliasRegistry.getRegistry().registerAlias(
				"flex.data.ItemIdentity", "flex.messaging.io.amf.ASObject");
	}

	/**
	 * Creates AMF message.
	 * 
	 * @param input
	 *            data for AMF message
	 */
	public WLAmfMessage(final byte[] input) {
		super(input);
		// Parsing happens at construction. An input that fails both parse attempts makes the
		// constructor throw WLAmfException.
		internalObject = createInternalObject();
	}

	/**
	 * Creates new AMF message from given hex string.
	 * 
	 * @param in
	 *            hex data to create AMF message
	 */
	public WLAmfMessage(final String in) {
		super(in);
		internalObject = createInternalObject();
	}

	/**
	 * Creates new AMF message from given hex string. Optionally validates the
	 * message to prevent various errors like attempting to parse the incorrect
	 * input string.
	 * 
	 * @param in
	 *            hex data to create AMF message
	 * @param validate
	 *            if true validates the message and throws an exception if
	 *            invalid
	 */
	public WLAmfMessage(final String in, final boolean validate) {

		this(in);

		// Do further validation, if requested
		if (validate) {

			// Check that we got an AMF object
			if (internalObject == null) {

				throw new WLAmfException("Could not create AMF message");
			}

			// Check that this is not an error message
			ActionMessage amfMsg = (ActionMessage) internalObject;

			// Only the first body is checked; an ErrorMessage in a later body does not fail
			// validation.
			if (amfMsg.getBodyCount() > 0) {

				MessageBody body = amfMsg.getBody(0);
				Object data = body.getData();

				if (data != null && data instanceof ErrorMessage) {

					ErrorMessage errorMessage = (ErrorMessage) data;
					throw new WLAmfException(
							"AMF Response is an Error Message: "
									+ errorMessage.faultString + " ("
									+ errorMessage.faultCode + ")");
				}

			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zentera.plugin.BaseMessage#createInternalObject()
	 */
	@Override
	protected Object createInternalObject() {

		// Both parse attempts and later serialization in get and getData use this one context.
		// After a fallback, its instantiateTypes stays false.
		mSerializationContext = getSerializationContext();

		// Try to read complex DS objects by fully instantiating them
		try {

			// Catches Throwable, not Exception, so linkage errors from unavailable Ext classes
			// also trigger the ASObject retry.
			return createMessageFromBuffer( /* instantiateTypes= */true);
		} catch (Throwable t) { // cannot create classes

			logger
					.log(
							Level.WARNING,
							"Could not instantiate classes, falling back to ASObject mode",
							t);

			// Try to read as encapsulated ASObjects
			try {

				// Each attempt wraps the input in a fresh stream, so the retry reads again from
				// the first byte.
				return createMessageFromBuffer( /* instantiateTypes= */false);
			} catch (Throwable t1) {

				logger.log(Level.SEVERE, "Could not create AMF message", t1);
				throw new WLAmfException("Could not create AMF message:\n"
						+ t1.toString(), t1);
			}
		}
	}

	/**
	 * Creates AMF message and returns it.
	 * 
	 * @param instantiateTypes
	 *            Whether types are instantiated or not.
	 * 
	 * @return message object.
	 * 
	 * @throws ClassNotFoundException
	 *             on error.
	 * @throws IOException
	 *             on error.
	 */
	private Object createMessageFromBuffer(final boolean instantiateTypes)
			throws ClassNotFoundException, IOException {

		logger.entering("WLAmfMessage", "createMessageFromBuffer");

		if (logger.isLoggable(Level.FINE)) {

			// At most 100 bytes are shown. A 40-byte input is shown whole, a 500-byte input only
			// up to byte 100.
			logger.fine("Message " + messageId + " first 100 bytes out of "
					+ input.length + " :"
					+ PluginUtils.byteArrayToHexString(Arrays.copyOf(input, Math.min(input.length, 100))));
		}

		// Create the byte stream to work on
		ByteArrayInputStream bin = new ByteArrayInputStream(input);

		// Create deserializer
		AmfMessageDeserializer messageDeserializer = new AmfMessageDeserializer();

		// The trace is filled during reading and logged in the finally block, so a partial trace
		// is logged even when readMessage throws.
		AmfTrace amfTrace = new AmfTrace();

		// Set the instantiate types flag
		// We normally set this to true and use DSClasses, if that fails we
		// revert to using ASObject in order not to break
		mSerializationContext.instantiateTypes = instantiateTypes;

		// Initialize deserializer
		messageDeserializer.initialize(mSerializationContext, bin, amfTrace);

		// Create message object.
		ActionContext actionContext = new ActionContext();
		ActionMessage amfMsg = new ActionMessage();

		// Read the message
		logger.finest("readMessage");

		try {

			messageDeserializer.readMessage(amfMsg, actionContext);

		} finally {

			logger.info("AMF Trace:\n" + amfTrace.toString());
			logger.exiting("WLAmfMessage", "createMessageFromBuffer");
		}

		return amfMsg;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zentera.plugin.BaseMessage#generateSetCode()
	 */
	@Override
	public String generateSetCode() {

		// Verify message initialized
		if (internalObject == null) {

			// Returns null rather than throwing; callers must handle a null result.
			logger.warning("Cannot generate set code for null message");
			return null;
		}

		String setCode = null;

		try {

			// Generate set code for message
			setCode = WLAmfMessageNavigator.generateSetCode(internalObject,
					"wlAmfMessage");
			logger.finer(setCode);
		} catch (Exception e) {

			// Any generator failure is turned into a null result, never a partial code string.
			logger.log(Level.SEVERE, "Unexpected error generating AMF code "
					+ e.toString(), e);

			// If there is code issue we error out and return null code
			// This way we don't send a bad code to the client
			setCode = null;
		}

		return setCode;
	}

	/**
	 * Returns the message as a hex string.
	 * 
	 * @return hex string of message
	 */
	@Override
	public String getMessage() {

		try {

			// Serialize to hex string
			return PluginUtils.byteArrayToHexString(get());
		} catch (Throwable t) {

			logger.log(Level.SEVERE, "Could not get message", t);
			throw new WLAmfException("Could not get message:\n" + t.toString(),
					t);
		}
	}

	@Override
	public byte[] toByteArray(){
		
		// Same as get: null when there is no message.
		return get();
	}
	
	/**
	 * Gets the AMF message as byte data.
	 * 
	 * @return serialized message, or null if there is no message
	 */
	public synchronized byte[] get() {

		byte[] data = null;

		if (internalObject != null) {

			ActionMessage amfMsg = (ActionMessage) internalObject;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			AmfMessageSerializer serializer = new AmfMessageSerializer();
			// Uses the context chosen while parsing, so the flags in effect at parse time also
			// govern serialization.
			serializer.initialize(mSerializationContext, bos, null);

			try {

				serializer.writeMessage(amfMsg);
			} catch (IOException e) {

				// The exception is only logged; whatever bytes were written before it are still
				// returned.
				logger.log(Level.WARNING, "IO Exception", e);
			}

			data = bos.toByteArray();
		}

		return data;
	}

	/**
	 * Gets the AMF message as a string.
	 * 
	 * @return serialized message, or null if there is no message
	 */

	public synchronized String getData() {

		String data = null;

		if (internalObject != null) {

			ActionMessage amfMsg = (ActionMessage) internalObject;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			AmfMessageSerializer serializer = new AmfMessageSerializer();
			serializer.initialize(mSerializationContext, bos, null);

			try {

				serializer.writeMessage(amfMsg);
			} catch (IOException e) {

				logger.log(Level.WARNING, "IO Exception", e);
			}

			// ISO-8859-1 maps every byte to exactly one char in 0-255. For example, byte 0xE9
			// becomes U+00E9, so the string converts back to the same bytes.
			data = new String(bos.toByteArray(), StandardCharsets.ISO_8859_1);

		}

		return data;
	}

	/**
	 * Returns the serialization context to use.
	 * 
	 * @return context.
	 */
	private SerializationContext getSerializationContext() {

		// Every call sets all the flags below again, so instantiateTypes starts as true for each
		// newly parsed message.
		SerializationContext serializationContext = SerializationContext
				.getSerializationContext();

		serializationContext.enableSmallMessages = true;
		serializationContext.instantiateTypes = true;
		serializationContext.supportRemoteClass = true;
		serializationContext.legacyCollection = false;
		serializationContext.legacyMap = false;
		serializationContext.legacyXMLDocument = false;
		serializationContext.legacyXMLNamespaces = false;
		serializationContext.legacyThrowable = false;
		serializationContext.legacyBigNumbers = false;
		serializationContext.restoreReferences = false;
		serializationContext.logPropertyErrors = false;
		// Together with the line above, property errors during deserialization are neither
		// reported nor logged.
		serializationContext.ignorePropertyErrors = true;

		return serializationContext;
	}
}
