/*
 * Tests Java serialized-object messages end to end. Objects of the nested classes are serialized
 * with ObjectOutputStream and fed to ContentHandler, MessageFactory and WLJavaMessage. Coverage
 * includes set code and structure text, creation from hex, bytes and files, and accepted and
 * rejected content types. It also covers path reads and writes in the [index], (index), {key} and
 * dotted forms, filling unset values, and base64 round trips. The last tests handle an unknown
 * class, large messages written to a folder, string splitting in set code, and the %-escaped hex
 * form.
 */
package com.zentera.plugin;

import static org.junit.jupiter.api.Assertions.*;

import com.zentera.serialization.WLJavaMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JavaContentTest {

	/**
	 * One field per value kind the paths address: a quoted string, primitives, an array, a list, a
	 * map, an ordered set, a null string and a nested object.
	 */
	public static class Order implements Serializable {
		private static final long serialVersionUID = 1L;
		String name = "order \"one\"";
		int count = 3;
		double price = 1.5;
		String[] tags = { "a", "b" };
		List<String> lines = new ArrayList<String>(Arrays.asList("x", "y"));
		Map<String, String> props = new HashMap<String, String>();
		/**
		 * LinkedHashSet keeps c1 before c2, so index 1 in a path is c2.
		 */
		Set<String> codes = new LinkedHashSet<String>(Arrays.asList("c1", "c2"));
		String note;
		Item item = new Item();
	}

	public static class Coded implements Serializable {
		private static final long serialVersionUID = 1L;
		public String code = "c1";
	}

	/** unset values, and a field of a superclass */
	public static class Item extends Coded {
		private static final long serialVersionUID = 1L;
		/**
		 * weight is null, slots holds one null, parts one null element and extra one key mapped to
		 * null, so the tests write where nothing was set.
		 */
		Double weight;
		String[] slots = new String[1];
		List<String> parts = new ArrayList<String>(Arrays.asList((String) null));
		Map<String, String> extra = new HashMap<String, String>(Collections.singletonMap("k", (String) null));
	}

	/**
	 * lock is a plain Object, which is not Serializable; the structure walk must skip it and keep
	 * going.
	 */
	public static class Holder implements Serializable {
		private static final long serialVersionUID = 1L;
		Object lock = new Object();
		String name = "h";
	}

	/**
	 * Closing the stream flushes its buffered data before the bytes are taken.
	 */
	static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(o);
		oos.close();
		return out.toByteArray();
	}

	static Order order() {
		Order o = new Order();
		o.props.put("k", "v");
		return o;
	}

	@Test
	public void contentHandlerGivesSetCodeAndStructure() throws Exception {
		byte[] data = serialize(order());
		String setCode = ContentHandler.handle(data);
		// Set code opens by turning on binary encoding and putting the data in wlTemporary; the
		// per-field PluginSetValue lines are commented out.
		assertTrue(setCode.startsWith("wlHttp.EncodeRequestBinaryData = true;\nwlTemporary = \""), setCode);
		assertTrue(setCode.contains("PluginSetRequestData(wlTemporary)"), setCode);
		assertTrue(setCode.contains("//PluginSetValue(\"Order.count\", 3);"), setCode);
		// Quotes inside a string value are escaped with backslashes in the set code.
		assertTrue(setCode.contains("//PluginSetValue(\"Order.name\", \"order \\\"one\\\"\");"), setCode);
		String structure = ContentHandler.handleResponse(data);
		assertTrue(structure.contains("Order.count = 3"), structure);
		assertTrue(structure.contains("Order.props{k} = \"v\""), structure);
	}

	@Test
	public void factoryCreatesMessagesFromHexBytesAndFile(@TempDir Path dir) throws Exception {
		byte[] data = serialize(order());
		String hex = PluginUtils.byteArrayToHexString(data);
		IMessage fromHex = MessageFactory.createMessage(hex, "application/x-java-serialized-object");
		// A content type with parameters after ';' is still taken as octet stream.
		IMessage fromOctets = MessageFactory.createMessage(hex, "application/octet-stream; charset=x");
		IMessage fromBytes = MessageFactory.createMessageFromByteArray(data, "application/x-java-serialized-object");
		File file = dir.resolve("msg.bin").toFile();
		Files.write(file.toPath(), data);
		IMessage fromFile = MessageFactory.createMessageFromFile(file.getPath(), "application/octet-stream");
		for (IMessage m : new IMessage[] { fromHex, fromOctets, fromBytes, fromFile }) {
			assertEquals(fromHex.getMessageStrcutre(), m.getMessageStrcutre());
			// Each message's own getMessage output must parse back to the same structure.
			assertEquals(m.getMessageStrcutre(), MessageFactory.createMessage(m.getMessage(), "application/octet-stream").getMessageStrcutre());
		}
		// text/plain is not a handled type, so all factory methods throw; a missing file also
		// throws PluginException.
		assertThrows(PluginException.class, () -> MessageFactory.createMessage(hex, "text/plain"));
		assertThrows(PluginException.class, () -> MessageFactory.createMessageFromByteArray(data, "text/plain"));
		assertThrows(PluginException.class, () -> MessageFactory.createMessageFromFile(dir.resolve("none").toString(), "application/octet-stream"));
	}

	@Test
	public void pathsReadAndWriteFieldsArraysListsAndMaps() throws Exception {
		WLJavaMessage msg = new WLJavaMessage(serialize(order()));
		// The int field comes back boxed, so it equals Integer 3.
		assertEquals(3, msg.getObjectValue("Order.count"));
		assertEquals("b", msg.getObjectValue("Order.tags[1]"));
		// (i) indexes a List, [i] an array or the set's iteration order, and {k} a map key.
		assertEquals("y", msg.getObjectValue("Order.lines(1)"));
		assertEquals("v", msg.getObjectValue("Order.props{k}"));
		assertEquals("c2", msg.getObjectValue("Order.codes[1]"));
		// Values are passed as doubles, yet the int field reads back as 7, so values are converted
		// to the field's type.
		msg.setValue("Order.count", 7.0);
		msg.setValue("Order.price", 2.0);
		msg.setValue("Order.tags[0]", "z");
		msg.setValue("Order.lines(0)", "w");
		msg.setValue("Order.props{k}", "v2");
		msg.setValue("Order.name", "hello");

		// Parsing getMessage() again checks that the edits reached the serialized bytes.
		WLJavaMessage again = new WLJavaMessage(msg.getMessage());
		Order o = (Order) again.getObject();
		assertEquals(7, o.count);
		assertEquals(2.0, o.price);
		assertEquals("z", o.tags[0]);
		assertEquals("w", o.lines.get(0));
		assertEquals("v2", o.props.get("k"));
		assertEquals("hello", o.name);

		// Unknown fields and out-of-range indexes throw, while a missing map key reads as null.
		assertThrows(Exception.class, () -> msg.getObjectValue("Order.nosuch"));
		assertThrows(Exception.class, () -> msg.getObjectValue("Order.tags[5]"));
		assertThrows(Exception.class, () -> msg.getObjectValue("Order.lines(9)"));
		assertNull(msg.getObjectValue("Order.props{missing}"));
	}

	@Test
	public void unsetValuesAndDottedPathsAreSet() throws Exception {
		WLJavaMessage msg = new WLJavaMessage(serialize(order()));
		// note was null before, so setting it creates the value.
		msg.setValue("Order.note", "n");
		msg.setNumericValue("Order.item.weight", 2.5);
		msg.setValue("Order.item.slots[0]", "s");
		msg.setValue("Order.item.parts(0)", "p");
		msg.setValue("Order.item.extra{k}", "e");
		msg.setString("Order.item.code", "c2");
		// In the dotted form a number after a dot indexes an array or list; for a map, the key's
		// class name comes before the key.
		msg.setString("Order.tags.1", "t");
		msg.setString("Order.lines.1", "l");
		msg.setString("Order.props.java.lang.String.k", "v3");
		msg.setString("Order.props.java.lang.String.none", "x");
		Order o = (Order) msg.getObject();
		assertEquals("n", o.note);
		assertEquals(2.5, o.item.weight);
		assertEquals("s", o.item.slots[0]);
		assertEquals("p", o.item.parts.get(0));
		assertEquals("e", o.item.extra.get("k"));
		assertEquals("c2", o.item.code);
		assertEquals("t", o.tags[1]);
		assertEquals("l", o.lines.get(1));
		// The map keeps a single entry, so the "none" key was not added.
		assertEquals(Collections.singletonMap("k", "v3"), o.props);
	}

	@Test
	public void skippedNonSerializableFieldLeavesTheWalkIntact() {
		Holder h = new Holder();
		// The list holds the same Holder twice; the structure must still show the entry at index
		// 1.
		String structure = MessageNavigator.getMessageStructure(new ArrayList<Object>(Arrays.asList(h, h)));
		assertTrue(structure.contains("ArrayList(1).name = \"h\""), structure);
	}

	@Test
	public void base64RoundTripAndMissingClass() throws Exception {
		WLJavaMessage msg = new WLJavaMessage(serialize(order()));
		WLJavaMessage copy = WLJavaMessage.fromBase64(msg.toBase64());
		assertEquals(msg.getMessageStrcutre(), copy.getMessageStrcutre());

		byte[] data = serialize(order());
		// The new class name has the same length, so the data still parses but names a class that
		// does not exist.
		String hex = PluginUtils.byteArrayToHexString(data).replace("JavaContentTest$Order", "JavaContentTest$Ordex");
		WLJavaMessage unknown = new WLJavaMessage(hex);
		// An undeserializable message is not initialized; its structure and set code carry the
		// ClassNotFoundException in a comment instead of throwing.
		assertFalse(unknown.initialized());
		assertTrue(unknown.getMessageStrcutre().startsWith("//NOT INITIALIZED: java.lang.ClassNotFoundException"), unknown.getMessageStrcutre());
		assertTrue(unknown.generateSetCode().contains("//Could not deserialize Java Object: java.lang.ClassNotFoundException"));
	}

	@Test
	public void largeMessageIsWrittenToTheFolder(@TempDir Path dir) throws Exception {
		byte[] data = serialize(order());
		// A limit of 10 makes this message large, so generateSetCode writes the bytes to a file in
		// the given folder and refers to it.
		System.setProperty("com.zentera.serialization.wljavamessage.max_agenda_length", "10");
		System.setProperty("com.zentera.serialization.wljavamessage.folder_location", dir.toString());
		try {
			WLJavaMessage msg = new WLJavaMessage(data);
			String setCode = msg.generateSetCode();
			// The file is named java_<sessionId>_<messageId>.dat, and the set code is saved beside
			// it under the same name plus ".txt".
			String base = "java_" + BaseMessage.sessionId + "_" + msg.getMessageId() + ".dat";
			File dataFile = dir.resolve(base).toFile();
			assertTrue(setCode.contains("PluginSetDataFile(\"" + PluginUtils.formatValueForPringting(dataFile.getAbsolutePath()) + "\");"), setCode);
			assertArrayEquals(data, Files.readAllBytes(dataFile.toPath()));
			assertEquals(msg.getSetCode(), new String(Files.readAllBytes(dir.resolve(base + ".txt"))));
		} finally {
			// Cleared in finally so later tests see the default limit and folder.
			System.clearProperty("com.zentera.serialization.wljavamessage.max_agenda_length");
			System.clearProperty("com.zentera.serialization.wljavamessage.folder_location");
		}
	}

	@Test
	public void longStringsAreSplitInSetCodeAndHexWrapsLines() throws Exception {
		StringBuilder sb = new StringBuilder();
		// With a limit L the note has 2L+5 chars: wlTemp1 is assigned chars 0 to L-1, and the last
		// += line adds the final five.
		for (int i = 0; i < WLConstants.cMaxCharsInString * 2 + 5; i++) {
			sb.append((char) ('a' + i % 26));
		}
		Order o = order();
		o.note = sb.toString();
		WLJavaMessage msg = new WLJavaMessage(serialize(o));
		String setCode = msg.generateSetCode();
		assertTrue(setCode.contains("//wlTemp1 = \"" + sb.substring(0, WLConstants.cMaxCharsInString) + "\";"), setCode);
		assertTrue(setCode.contains("//wlTemp1 += \"" + sb.substring(WLConstants.cMaxCharsInString * 2) + "\";"), setCode);
		assertTrue(setCode.contains("//PluginSetValue(\"Order.note\", wlTemp1);"), setCode);
		// The hex data in the set code is also wrapped over lines joined with + and a tab-indented
		// continuation.
		assertTrue(setCode.contains("\" +\n\t\""), setCode);
	}

	@Test
	public void hexEscapingRoundTrips() {
		byte[] bytes = { '%', '"', '\\', 'a', 0, (byte) 0xff, '~' };
		String hex = PluginUtils.byteArrayToHexString(bytes);
		// Example: '%' becomes %%, '"' %22, '\\' %5c, 0 %00 and 0xff %ff, while 'a' and '~' stay
		// literal.
		assertEquals("%%%22%5ca%00%ff~", hex);
		assertArrayEquals(bytes, PluginUtils.hexStringToByteArray(hex));
		// A % followed by non-hex characters is rejected with PluginException.
		assertThrows(PluginException.class, () -> PluginUtils.hexStringToByteArray("%zz"));
	}
}
