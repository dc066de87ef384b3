package com.zentera.serialization;

import com.zentera.plugin.IMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Java Content handler class.
 * This class is initialized as an entry point by the plugin
 */
public class WLJavaContentHandler {

    private static String NAME = WLJavaContentHandler.class.getName();
    private static Logger log = Logger.getLogger(NAME);
    
    /**
     * This static method provides a way to convert the binary data received from a client to its WebLOAD set code. 
     * @param buffer - The client binary data, native to the client.
     * @return String - the WebLOAD set code representing the client binary data which can be used in WebLOAD scripts.
     */
    public static String handle(byte[] buffer) {
        // Any failure, including Errors thrown while reading the buffer, is logged and turned into
        // a null return, so callers must treat null as "no set code".
        try {
            log.entering(NAME, "handle");
            IMessage message = new WLJavaMessage(buffer);
            String setCode = message.generateSetCode();
            log.fine(setCode);
            return setCode;
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Error handling Java content", t);
        } finally {
            // Runs on both the return and the failure path, so every entering log entry has a
            // matching exiting entry.
            log.exiting(NAME, "handle");
        }

        return null;
    }
    
    /**
     * This static method provides a way to convert the binary response from the server to the 
     * client response structure that is send by the server. The returned structure is of a standard format
     * which is defined by this plugin. 
     * @param buffer - The response binary data, native to the client.
     * @return String - The text structure representation of the client response data. 
     */
    public static String handleResponse(byte[] buffer) {
        // Same contract as handle: any Throwable is logged and the method returns null.
        try {
            log.entering(NAME, "handleResponse");
            IMessage message = new WLJavaMessage(buffer);
            return message.getMessageStrcutre();
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Error handling Java response", t);
        } finally {
            log.exiting(NAME, "handleResponse");
        }
        return null;

    }
}
