package com.zentera.plugin;

import com.zentera.amf.WLAmfMessage;
import com.zentera.compress.CompressMessage;
import com.zentera.serialization.WLJavaMessage;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * utility class to create the proper message for accessing the content
 *
 */
public class MessageFactory {
	private static final String APPLICATION_X_COMPRESS = "application/x-compress";
	private static final String APPLICATION_X_AMF = "application/x-amf";
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    private static final String APPLICATION_JAVA_SERIALIZED = "application/x-java-serialized-object";
    private static String NAME = MessageFactory.class.getName();
    private static Logger log = Logger.getLogger(NAME);
    
    /**
     * Creates a message object of proper type for accessing payload content.
     * @param content the message content
     * @param contentType the content type
     * @return a message object ready for use
     */
    public static IMessage createMessage(String content, String contentType) {
        log.entering(NAME, "createMessage for "+contentType);
        try {
            // Content types are matched by prefix, so a header with parameters such as
            // "application/x-amf; charset=..." still selects the right message class; a null
            // contentType throws here and is rethrown as PluginException.
            if (contentType.startsWith(APPLICATION_OCTET_STREAM) || contentType.startsWith(APPLICATION_JAVA_SERIALIZED)) {
                return new WLJavaMessage(content);
            }
            if(contentType.startsWith(APPLICATION_X_AMF)) {
            	return new WLAmfMessage(content);
            }
            if(contentType.startsWith(APPLICATION_X_COMPRESS)) {
        		return new CompressMessage(content);
            }
            throw new PluginException("Unsupported content-type: "+contentType);
            
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Error creating message object "+t, t);
            throw new PluginException("Error creating message object "+t, t);
        } finally {
            // Runs on both the return and the throw paths, so every entering record gets a
            // matching exiting record.
            log.exiting(NAME, "createMessage");
        }
    }
    
    /**
     * Creates a message object from a byte array
     */
    public static IMessage createMessageFromByteArray(byte[] content, String contentType) {
        // Same dispatch as createMessage, but the message classes get the raw bytes instead of a
        // String.
        log.entering(NAME, "createMessage for "+contentType);
        try {
            if (contentType.startsWith(APPLICATION_OCTET_STREAM) || contentType.startsWith(APPLICATION_JAVA_SERIALIZED)) {
                return new WLJavaMessage(content);
            }
            if(contentType.startsWith(APPLICATION_X_AMF)) {
            	return new WLAmfMessage(content);
            }
            if(contentType.startsWith(APPLICATION_X_COMPRESS)) {
        		return new CompressMessage(content);
            }
            throw new PluginException("Unsupported content-type: "+contentType);
            
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Error creating message object "+t, t);
            throw new PluginException("Error creating message object "+t, t);
        } finally {
            log.exiting(NAME, "createMessage");
        }
    }
    
    /**
     * Creates a message object from a binary file
     * @param fileName The full file name
     * @param contentType The known content type
     * @return An IMessage initialized from the data in the file
     */
    public static IMessage createMessageFromFile(String fileName, String contentType) {
    	try {
    		File file = new File(fileName);
    		// The buffer is sized from the file length cast to int, so files over
    		// Integer.MAX_VALUE bytes do not fit; readFully throws EOFException, handled as
    		// IOException, if the file shrinks before it is read.
    		byte[] fileData = new byte[(int)file.length()];
    		try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
    			dis.readFully(fileData);
    		}
    		// Content type is passed through unchanged, so the prefix matching and PluginException
    		// wrapping of createMessageFromByteArray apply here too.
    		return MessageFactory.createMessageFromByteArray(
    				fileData, 
    				contentType);
    	} catch(FileNotFoundException fnf) {
    		log.log(Level.SEVERE, "File not found: "+fileName, fnf);
    		throw new PluginException("File not found: "+fileName, fnf);
    	} catch (IOException e) {
    		log.log(Level.SEVERE, "IO Exception", e);
    		throw new PluginException("IE Exception"+e.getLocalizedMessage(), e);
    	}
    }

}
