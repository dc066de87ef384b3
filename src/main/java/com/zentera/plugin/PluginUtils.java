package com.zentera.plugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PluginUtils {

	/**
	 * Converts a text string in URL format to a byte array.
	 *
	 * @param in - 
	 * 			string to be converted.
	 * @return  byte[]
	 *          the byte array.
	 * @throws PluginException
	 *          thrown on conversion error.
	 */
	public static byte[] hexStringToByteArray(String in) 
	{
	    // Every output byte uses at least one input char, so in.length() is an upper bound on the
	    // size.
	    byte retVal [] = new byte[in.length()]; // size is oversized if any "%%" but we deal with this later in the final copy.

	    int k;  // index of actual in-place placement.
	    for (int i = (k = 0); i < in.length(); ++i)
	    {
	    	char c = in.charAt(i);
	        if ('%' != c)
	        {
	            // Each char is narrowed to its low 8 bits, so the input is expected to hold only
	            // chars below 256.
	            retVal[k++] = (byte)c;
	        }
	        else
	        {
	        	// A '%' as the last char makes charAt throw StringIndexOutOfBoundsException rather
	        	// than PluginException.
	        	c = in.charAt(++i);
	            if ('%' == c)
	            {
	                // "%%" decodes to one literal '%', matching how byteArrayToHexString escapes
	                // it.
	                retVal[k++] = (byte)c;
	            }
	            else
	            {
	                // A single hex digit at the very end makes substring throw before the
	                // NumberFormatException handler is reached.
	                String hexPair = in.substring(i, i+2);
	                try
	                {
	                	retVal[k++] = Integer.valueOf(hexPair, 16).byteValue();
	                	// Skips the second hex digit; the loop increment skips past it, so "%41"
	                	// consumes three chars.
	                	++i;
	                }
	                catch (java.lang.NumberFormatException nfe)
	                {
	                    // something wrong with the input string, throw an exception.
	                	throw new PluginException("Error parsing input string at " + i, nfe);
	                }
	                
	            }
	        }
	    }

	    // correctly sized array.
	    retVal = Arrays.copyOfRange(retVal, 0, k); // escapes make the buffer larger than 'k'.
	    return retVal;
	}

	
	/**
	 * Converts the given byte array to Hex representation to be sent over the wire. The data array is converted completely.
	 */
	public static String byteArrayToHexString(byte[] data) {
        return byteArrayToHexString(data, 0, data.length);
	}

	/**
	 * Converts the given byte array to Hex representation to be sent over the wire. The data array is converted
	 * completely between indeces from and to.
	 * 
	 * @param data
	 *          - 
	 *          the data bytes.
	 * @return string
	 *          data in Hex.
	 */
    public static String byteArrayToHexString(byte[] data, int from, int to) {
        // Backslash and quote are always hex-encoded so the result can sit inside a quoted string.
        Set<Byte> specialChars = new HashSet<Byte>();
        
        specialChars.add((byte)'\\');
        specialChars.add((byte)'"');
        
    	return byteArrayToHexString(data, from, to, specialChars);
    }
    
    	/**
    	 * Converts the given byte array to Hex representation to be sent over the wire. The data array is converted
    	 * completely between indeces from and to.
    	 * 
    	 * @param data
    	 *          - 
    	 *          the data bytes.
    	 * @param from
    	 * 			the start index within the data byte to start to transform to hex
    	 * @param to
    	 * 			the end index within the data byte to start to transform to hex
    	 * @param specialChars
    	 * 			an user defined set of specail characters to be excluded from the result string
    	 * 
    	 * @return string
    	 *          data in Hex.
    	 */
        public static String byteArrayToHexString(byte[] data, int from, int to, Set<Byte> specialChars) {
            byte ch = 0x00;
            int i = from;
            // Conversion stops at the smaller of to and data.length, so an oversized to is clipped
            // rather than throwing.
            int length = data == null ? 0 : Math.min(data.length, to);
            // Null data or an empty range yields null, not an empty string.
            if (data == null || length <= 0) {
                return null;
            }

            String[] pseudo = {"0", "1", "2", "3", "4", "5", "6", "7", "8",
                    "9", "a", "b", "c", "d", "e", "f"};

            StringBuilder out = new StringBuilder(data.length);

            while (i < length) {
            	
                byte val = data[i];
                
        		// '%' is doubled before the printable check, so it is never emitted raw and never
        		// hex-encoded.
        		if (val == '%') {
    				out.append("%%");
        		}
                else if (val >= ' ' && val <= '~' && // 20hex..7Ehex
                		(!specialChars.contains(val))) {
                    out.append((char) data[i]);
                } else {
                    // first hex digit
                    ch = (byte) (data[i] & 0xF0); // Strip off high nibble
                    ch = (byte) (ch >> 4); // shift the bits down
                    // The shift sign-extends negative bytes, e.g. 0xE0 >> 4 gives 0xFE, so masking
                    // keeps the index within 0..15.
                    ch = (byte) (ch & 0x0F);    // must do this is high order bit is on!
                    out.append("%");
                    out.append(pseudo[ch]); // convert the nibble to a String Character

                    ch = (byte) (data[i] & 0x0F); // Strip off low nibble
                    out.append(pseudo[ch]); // convert the nibble to a String Character
                }

                i++;
            }

            return out.toString();
        }

	/**
	 * For debugging mainly...
	 * 
	 * @param data
	 *          A byte array to dump to a file (either supplied or default).
	 */
	public static void dumpMessage(byte[] data) {
        dumpMessage(data, new File("c:\\out_b.bin"));
	}

	/**
	 * For debugging mainly...
	 * 
	 * @param data
	 *          
	 * @param file
	 *          To dump the byte data, may be an absolute path.
	 */
	public static void dumpMessage(byte[] data, File file) {
	    Logger logger = Logger.getLogger(PluginUtils.class.getName());

	    // The data is written to file only when FINE is loggable; otherwise just a hint is logged.
	    if (logger.isLoggable(Level.FINE) ) {
	        logger.info("Dumping message data to " + file);
			try {
				// open stream to file, dump data; the stream is closed either way
				try (FileOutputStream fos = new FileOutputStream(file)) {
					fos.write(data);
				}
			} catch (FileNotFoundException e) {
				logger.log(Level.WARNING, "Could not dump message to " + file, e);
			} catch (IOException e) {
				logger.log(Level.WARNING, "IOException dumping message to " + file, e);
			}
	    } else {
	        logger.info("To debug message data, set log level to FINE");
	    }

	}

	public static String decodePath(String encPath) {
		// Uses the platform default charset, as does encodePath, so both ends must share that
		// charset.
		return new String(PluginUtils.hexStringToByteArray(encPath));
	}
	
	public static String encodePath(String path) {
		byte[] bytes = path.getBytes();
		Set<Byte> specialChars = new HashSet<Byte>();
		
        specialChars.add((byte)'\\');
        specialChars.add((byte)'"');
        // These separator chars are always hex-encoded so an encoded path segment cannot be
        // mistaken for path syntax.
        specialChars.add((byte)':');
        specialChars.add((byte)'.');
        specialChars.add((byte)ObjectExplorer.mFieldSelector);
        specialChars.add((byte)'[');
        specialChars.add((byte)']');
        specialChars.add((byte)'(');
        specialChars.add((byte)')');
        specialChars.add((byte)'{');
        specialChars.add((byte)'}');
        specialChars.add((byte)'+');
        specialChars.add((byte)'-');
		
		return byteArrayToHexString(bytes, 0, bytes.length, specialChars);
	}

	public static String formatValueForPringting(String s) {
		if (s == null) {
			// Null is passed through unchanged.
			return s;
		}
		// Backslash is escaped first so the backslashes added by the later replacements are not
		// doubled again.
		return s.replace("\\", "\\\\")
					.replace("\"", "\\\"")
					.replace("\r", "\\r")
					.replace("\n", "\\n")
					.replace("\t", "\\t");
	}
}
