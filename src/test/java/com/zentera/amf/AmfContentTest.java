/*
 * Tests AMF handling by building real AMF messages with the Flex serializer. It checks that
 * WLAmfMessage reads the same structure from bytes, from the hex form and through the navigator.
 * It checks that set code and path-based get and set calls work and survive re-parsing. It also
 * checks that the validating constructor rejects error responses. Paths are taken from the printed
 * structure rather than written by hand.
 */
package com.zentera.amf;

import static org.junit.jupiter.api.Assertions.*;

import com.zentera.plugin.IMessage;
import com.zentera.plugin.MessageFactory;
import com.zentera.plugin.PluginUtils;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.MessageBody;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.RemotingMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class AmfContentTest {

	/**
	 * Wraps one body in an AMF version 3 ActionMessage with a null target and response URI "/1",
	 * and returns the serialized bytes.
	 */
	static byte[] amf(Object body) throws IOException {
		ActionMessage message = new ActionMessage(3);
		message.addBody(new MessageBody(null, "/1", body));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AmfMessageSerializer serializer = new AmfMessageSerializer();
		serializer.initialize(SerializationContext.getSerializationContext(), out, null);
		serializer.writeMessage(message);
		return out.toByteArray();
	}

	/**
	 * The arguments are the string and number the test later finds in the structure; 12 is a
	 * Double, so it prints as 12.0.
	 */
	static RemotingMessage remoting() {
		RemotingMessage rm = new RemotingMessage();
		rm.setOperation("getOrder");
		rm.setDestination("orders");
		rm.setMessageId("ID-1");
		rm.setBody(new Object[] { "north", Double.valueOf(12) });
		return rm;
	}

	@Test
	public void remotingMessageStructureSetCodeAndRewrite() throws Exception {
		// The body is an array holding the one RemotingMessage.
		byte[] data = amf(new Object[] { remoting() });
		String hex = PluginUtils.byteArrayToHexString(data);
		WLAmfMessage fromBytes = new WLAmfMessage(data);
		WLAmfMessage msg = (WLAmfMessage) MessageFactory.createMessage(hex, "application/x-amf");
		String structure = msg.getMessageStrcutre();
		// All four ways of reading must give the identical structure text.
		assertEquals(structure, fromBytes.getMessageStrcutre());
		assertEquals(structure, WLAmfMessageNavigator.getMessageStructure(hex));
		assertEquals(structure, WLAmfMessageNavigator.getMessageStructure(data));
		assertTrue(structure.contains("\"getOrder\""), structure);
		assertTrue(structure.contains("\"north\""), structure);

		String setCode = msg.generateSetCode();
		assertTrue(setCode.contains("//setAMFValueExt(wlAmfMessage, \""), setCode);
		assertTrue(setCode.contains("\"north\");"), setCode);

		String operation = path(structure, "\"getOrder\"");
		String region = path(structure, "\"north\"");
		String amount = path(structure, "12.0");
		assertEquals("getOrder", msg.getObjectValue(operation));
		msg.setStringValue(operation, "putOrder");
		msg.setValue(region, "south");
		msg.setNumericValue(amount, 42);
		// Re-parsing the written bytes proves the edits changed the message bytes, not just an
		// in-memory view.
		WLAmfMessage again = new WLAmfMessage(msg.getMessage());
		assertEquals("putOrder", again.getObjectValue(operation));
		assertEquals("south", again.getObjectValue(region));
		assertEquals(42.0, again.getNumericValue(amount));
		// ISO-8859-1 maps each byte to one char and back, so the string form must match the raw
		// bytes exactly.
		assertArrayEquals(again.get(), again.getData().getBytes(StandardCharsets.ISO_8859_1));
		// The output bytes must also go back through the factory and give the same structure.
		IMessage fromOutput = MessageFactory.createMessageFromByteArray(msg.toByteArray(), "application/x-amf");
		assertEquals(again.getMessageStrcutre(), fromOutput.getMessageStrcutre());
	}

	/** the path of the structure line that ends with the given value */
	static String path(String structure, String value) {
		for (String line : structure.split("\n")) {
			if (line.endsWith(" = " + value)) {
				return line.substring(0, line.length() - value.length() - 3);
			}
		}
		throw new AssertionError(value + " not in " + structure);
	}

	@Test
	public void validatingConstructorRejectsErrorMessage() throws Exception {
		AcknowledgeMessage ack = new AcknowledgeMessage();
		ack.setBody("done");
		String ackHex = PluginUtils.byteArrayToHexString(amf(ack));
		// With validation on, an acknowledge response is accepted.
		assertTrue(new WLAmfMessage(ackHex, true).initialized());

		ErrorMessage error = new ErrorMessage();
		error.faultCode = "Server.Processing";
		error.faultString = "it broke";
		String errorHex = PluginUtils.byteArrayToHexString(amf(error));
		// Without validation an error response still parses; only the constructor given true
		// throws, with fault string and code in its message.
		assertTrue(new WLAmfMessage(errorHex).initialized());
		WLAmfException e = assertThrows(WLAmfException.class, () -> new WLAmfMessage(errorHex, true));
		assertEquals("AMF Response is an Error Message: it broke (Server.Processing)", e.getMessage());
		// This other short input must also be rejected with WLAmfException.
		assertThrows(WLAmfException.class, () -> new WLAmfMessage("%00%03%00%01%ff", true));
	}
}
