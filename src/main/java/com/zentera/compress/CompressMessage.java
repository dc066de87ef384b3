/*
 * Wraps a zlib-compressed buffer whose internal object is the inflated text. Both constructors let
 * BaseMessage store the bytes, with the String form converting from hex first.
 * createInternalObject then inflates input, and the resulting string becomes internalObject.
 * getMessageStrcutre and getObjectValue both return that string. toByteArray and generateSetCode
 * throw, so the inherited getMessage throws as well.
 */
package com.zentera.compress;

import com.zentera.plugin.BaseMessage;
import com.zentera.plugin.PluginException;
import com.zentera.plugin.PluginUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class CompressMessage extends BaseMessage {

	private static Logger logger = Logger.getLogger(CompressMessage.class
			.getName());

	//max message size used to inflate the data
	private static final int MAX_MESSAGE_SIZE = 100000;

	public CompressMessage(final byte[] buffer) {
		super(buffer);
		// createInternalObject reads input, which super has already set; any PluginException it
		// raises escapes from the constructor.
		internalObject = createInternalObject();
	}

	public CompressMessage(final String str) {
		super(str);
		internalObject = createInternalObject();
	}

	@Override
	protected Object createInternalObject() {
		try {
			if (logger.isLoggable(Level.FINE)) {
				// Arrays.copyOf pads with zero bytes, so a 40-byte input logs 40 real bytes
				// followed by 60 zero bytes.
				logger.fine("first 100 bytes out of " + input.length + " :"	+ PluginUtils.byteArrayToHexString(Arrays.copyOf(input,100)));
			}			
			
			// Create the decompressor and give it the data to decompress
			Inflater decompresser = new Inflater();
			decompresser.setInput(input);

			// Fixed size byte array to hold the decompressed data
			byte[] result = new byte[MAX_MESSAGE_SIZE];
			int resultLength;
			try {
				resultLength = decompresser.inflate(result);
			} finally {
				// end runs in finally so native memory is freed even when inflate throws.
				decompresser.end();
			}
			
			// inflate stops once the buffer is full. A result of exactly 100000 bytes can mean
			// more output remains, so a warning is logged and the first 100000 bytes are kept.
			if (resultLength == MAX_MESSAGE_SIZE) {
				logger.warning("Max size reached, message probably truncted" );
			}

			return new String(result, 0, resultLength,	"UTF-8");
			
			
		} catch (IOException ioe) {
			// The IOException caught here is the UnsupportedEncodingException that the
			// charset-name String constructor can throw.
			logger.log(Level.SEVERE, "IO Exception reading object. ", ioe);
			throw new PluginException("IO Exception reading object. " + ioe, ioe);
		} catch (DataFormatException e) {
			// DataFormatException comes from inflate when the input is not valid zlib data.
			logger.log(Level.SEVERE, "Exception reading object - missing class " + e.getMessage(), e);
			throw new PluginException("Exception reading object - missing class " + e.getMessage(), e);
		}
	}

	@Override
	public String getMessageStrcutre() {
		// the internal object is the inflated text
		return (String) internalObject;
	}

	@Override
	public Object getObjectValue(String path) {
		logger.entering("CompressMessage", "getObjectValue for path " + path);
		// The path is ignored; every path yields the whole inflated string.
		return internalObject;
	}

	@Override
	public byte[] toByteArray() {
		throw new PluginException("Not implemented");
	}

	@Override
	public String generateSetCode() {
		throw new PluginException("Not implemented");
	}
}
