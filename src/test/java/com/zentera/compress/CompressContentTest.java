/*
 * Tests the compressed-content handler. Text compressed with Deflater must inflate to the same
 * text both directly and through MessageFactory. handle returns null even for valid data, non-zlib
 * input gives null, and set code is refused. A second test runs three debugging main methods with
 * System.out captured and checks their output for markers.
 */
package com.zentera.compress;

import static org.junit.jupiter.api.Assertions.*;

import com.zentera.amf.AMFTest;
import com.zentera.plugin.ContentHandler;
import com.zentera.plugin.IMessage;
import com.zentera.plugin.MessageFactory;
import com.zentera.plugin.PluginException;
import com.zentera.plugin.PluginUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

public class CompressContentTest {

	static byte[] deflate(String text) throws Exception {
		Deflater deflater = new Deflater();
		deflater.setInput(text.getBytes("UTF-8"));
		deflater.finish();
		// 1000 bytes is enough for this short text; copyOf trims the buffer to the length that
		// deflate returns.
		byte[] buffer = new byte[1000];
		return Arrays.copyOf(buffer, deflater.deflate(buffer));
	}

	@Test
	public void responsesInflateToText() throws Exception {
		byte[] data = deflate("compressed \u00e9 text");
		assertEquals("compressed \u00e9 text", CompressHandler.handleResponse(data));
		IMessage msg = MessageFactory.createMessage(PluginUtils.byteArrayToHexString(data), "application/x-compress");
		assertEquals("compressed \u00e9 text", msg.getMessageStrcutre());
		assertNull(CompressHandler.handle(data));
		assertNull(CompressHandler.handleResponse("not zlib".getBytes()));
		assertThrows(PluginException.class, () -> msg.generateSetCode());
	}

	@Test
	public void debuggingMainsRun() throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			ContentHandler.main(new String[0]);
			CompressHandler.main(new String[0]);
			AMFTest.main(new String[0]);
		} finally {
			// Restored in finally so a failing main does not leave later tests printing into this
			// buffer.
			System.setOut(saved);
		}
		String printed = out.toString("UTF-8");
		assertTrue(printed.contains("HashMap{Test2} = \"Me4\""), printed);
		assertTrue(printed.contains("SUCCESSFUL: GT_TOKENS"), printed);
	}
}
