/*
 * Exposes static entry points that turn a compressed byte buffer into text. handleResponse builds
 * a CompressMessage, whose constructor inflates the buffer, and returns its inflated text. Any
 * Throwable raised along the way is logged as SEVERE and turned into a null return. handle, the
 * request path, always throws internally and so always returns null. main inflates a hard-coded
 * hex string into a 10000-byte buffer and prints it as UTF-8.
 */
package com.zentera.compress;

import com.zentera.plugin.PluginException;
import com.zentera.plugin.PluginUtils;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Handles compressed content. Requests are not supported, responses are inflated.
 */
public class CompressHandler {

	/**
	 * NAME is both the logger name and the source class recorded by the entering and exiting trace
	 * calls.
	 */
	private static String NAME = CompressHandler.class.getName();
	private static Logger log = Logger.getLogger(NAME);

	public static String handle(final byte[] buffer) {
		try {
			log.entering(NAME, "handle");
			// The throw is caught just below, so every call logs a SEVERE record and returns null,
			// and the finally block still logs the exit.
			throw new PluginException("Compressed content not implemented");
		} catch (Throwable t) {
			log.log(Level.SEVERE, "Error handling Compress content", t);
			return null;
		} finally {
			log.exiting(NAME, "handle");
		}
	}

	/**
	 * Callers must expect null: any failure while building the message, such as a PluginException
	 * for malformed compressed data, is logged and swallowed here.
	 */
	public static String handleResponse(final byte[] buffer) {
		try {
			log.entering(NAME, "handleResponse");
			final CompressMessage msg = new CompressMessage(buffer);
			// CompressMessage overrides this to return its stored inflated string directly.
			final String result = msg.getMessageStrcutre();
			log.fine(result);
			return result;
		} catch (Throwable t) {
			log.log(Level.SEVERE, "Error handling Compress response", t);
			return null;
		} finally {
			log.exiting(NAME, "handleResponse");
		}
	}

	// --------------------------------------------------------- debugging
	public static void main(final String[] args) throws DataFormatException,
			UnsupportedEncodingException {
		final String wlTemporary = "%78%DA%7D%95%C1%6E%A3%30%10%86%EF%79%0A%1F%77%A5%28%5B%F5%B0%87%BD%11%20%59%54%0A%11%26%8D%2A%55%8A%5C%98%A4%56%C1%66%6D%D3%36%FB%F4%6B%63%48%70%88%F6%92%CC%7C%E3%B1%67%3C%3F%80%B7%BE%1F%62%BC%DA%C6%BF%D0%3A%DF%E7%E9%43%98%E0%59%C1%EB%C5%91%57%A5%A2%20%16%47%D2%2C%CA%D7%C5%3A%5F%12%55%BC%65%FC%13%83%92%B3%FB%59%B7%76%1F%05%F3%27%2F%DE%86%B3%A7%6F%77%DF%E7%E6%67%16%78%39%C2%50%B4%82%AA%13%5A%D1%4A%81%40%1B%01%72%FE%7C%33%84%A1%32%91%25%F2%0A%45%39%9B%67%A1%17%EC%B2%28%0F%0D%F3%39%3B%D0%A3%CB%02%28%A8%9C%AC%1C%28%8A%69%4D%15%94%D7%51%49%8F%57%19%EB%16%A4%72%91%2E%F3%20%5D%94%C1%01%04%B0%02%5C%3C%74%71%9B%DE%2E%02%B7%4D%C3%C5%D5%91%F8%24%15%D4%63%C6%6B%42%19%F2%CA%9A%32%2A%95%20%DD%AD%FC%1C%F8%B2%95%94%81%94%C3%D5%9C%03%6B%60%20%68%31%E1%19%98%43%29%1B%A1%73%F1%13%82%62%55%5E%68%4E%E4%BB%9C%DF%3B%AE%FE%FD%BA%A0%AD%B4%C3%3D%E8%A4%F5%36%1A%66%18%26%DE%32%0E%03%8B%6A%60%25%CA%A8%7C%47%1B%DE%B4%CD%3C%4A%9E%22%1C%E9%B8%0D%33%52%9D%24%95%4E%CE%92%14%EF%28%3D%1C%68%01%28%65%D5%69%12%2C%89%02%07%F6%5D%8F%51%3F%F3%31%5A%09%CE%94%B3%B1%5B%8C%95%C4%38%E3%32%FE%31%3D%5F%E0%2D%38%AD%58%4B%1C%F9%02%AE%6B%C6%7A%8C%46%B1%FE%1B%E7%FA%1E%DD%58%AF%15%87%59%A9%8C%91%19%86%E3%EB%FA%A7%E7%EF%E8%5F%22%CA%51%AF%CF%89%9E%54%C1%5B%A6%F4%A3%67%1C%23%B6%DE%B4%E3%82%3F%DD%55%74%68%34%0D%0B%7C%5E%37%15%25%EC%E2%9B%CB%6F%7B%A9%5A%24%A0%A4%7D%BE%DF%4A%C5%6B%DD%A0%F5%4E%45%05%28%A7%75%9F%1C%F0%02%ED%08%FD%18%E2%DA%6F%75%0D%CA%F5%50%F8%A5%80%C9%F3%FE%67%9E%C1%07%85%4F%0B%C3%AF%A2%6A%4B%FD%D8%25%C6%5B%79%B9%EF%D9%C0%2A%45%8F%EC%A8%7E%F8%E9%B2%07%A4%A0%15%55%44%71%31%01%66%E9%40%47%7A%99%12%14%03%29%E1%C6%D2%6E%87%1F%71%79%2B%D4%0D%A7%AB%6F%7D%B9%E1%47%C2%C8%11%BA%7E%BC%A6%E9%D3%F4%00%AD%91%AE%3C%BF%B7%1A%69%0D%8C%A3%DE%18%94%68%BD%5E%35%D6%E9%E4%32%9E%AD%51%CB%60%B8%02%30%C0%E7%42%27%1B%91%9E%91%3B%0B%43%6C%A5%E2%02%1C%A5%18%F0%44%2A%5A%8E%94%60%24%A9%1B%7E%11%72%AF%95%F5%9F%CF%46%FF%1A%CB%E7%77%EE%0B%27%D9%6C%22%CD%8C%90%3B%F3%22%E3%08%EF%83%2D%C6%61%1C%A4%D9%4A%9F%A1%FD%61%E8%DA%8C%D3%24%48%13%8B%93%70%B7%7F%4E%B3%87%5E%82%5E%62%0D%7D%58%37%8A%DF%0F%F6%BF%DB%BF%B3%F0%7A%D3%1B%6D%03%E2%83%4A%2D%94%CE%DF%F6%4B%B7%58%6F%31%34%F5%72%37%7B%79%35%9F%C7%CE%9B%FD%03%75%3A%46%57%00";

		final byte[] input = PluginUtils.hexStringToByteArray(wlTemporary);

		// Create the decompressor and give it the data to decompress
		Inflater decompresser = new Inflater();
		decompresser.setInput(input);

		// Fixed size byte array to hold the decompressed data
		byte[] result = new byte[10000];
		// A single inflate call writes at most 10000 bytes; any further output stays unread, and
		// resultLength is the count actually written.
		int resultLength = decompresser.inflate(result);

		// end frees the inflater's native resources and leaves it unusable, so it must come after
		// inflate.
		decompresser.end();
		// Only the first resultLength bytes are decoded; naming the charset as a string is what
		// makes main declare UnsupportedEncodingException.
		final String outputString = new String(result, 0, resultLength,
				"UTF-8");
		System.out.println(outputString);
	}
}
