/*
 * AMFTest offers two manual entry points for parsing AMF data. main1 reads a binary file into a
 * buffer, parses it as a WLAmfMessage and logs the message structure with the elapsed time. main
 * builds an escaped message string, parses it and logs the generated set code. It then changes
 * three values by path, reads some values back and logs the set code again.
 */
package com.zentera.amf;

import com.zentera.plugin.MessageNavigator;

import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AMFTest {

	private static Logger logger = Logger.getLogger(AMFTest.class.getName());

	public static void main1(String[] args) {
		try (FileInputStream fin = new FileInputStream("c:\\out_r.bin")) {

			int bytes = fin.available();

			byte[] buffer = new byte[bytes];
			fin.read(buffer);

			// The timer starts after the file is read, so the logged time covers parsing, building
			// the structure and the two log calls before end is taken.
			long start = System.currentTimeMillis();
			WLAmfMessage amfMessage = new WLAmfMessage(buffer);

			String out2 = MessageNavigator.getMessageStructure(
					amfMessage.getObject());

			logger.info("out2");
			logger.info(out2);

			long end = System.currentTimeMillis();
			logger.info("==============================================");

			logger.warning("Took " + (end-start) + " miliseconds");

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occured", e);
		}
	}

	public static void main(String[] args) {
		try {

			// This id is spliced into the message string twice, each time after a DSId key.
			String wlActiveDSId = "3DB12805-AF0E-0DAC-7D29-7B76D1E935A8";

			String wlTemporary = 

					"%00%03%00%00%00%02%00%04null%00%04/631%00%00%00Z%0a%00%00%00%01%11%0a"
					+ "%07%07DSC%8d%02%0a%0b%01%01%06%01%0a%05%09DSId%06I" + wlActiveDSId
					+ "%01%0c!7%d1%ec%ce%00c%0a%bee%a0%f8%e2j%1cl%94%01%06"
					+ "%01%01%04%02%00%04null%00%04/632%00%00%02Y%0a%00%00%00%01%11%0a"
					+ "%07%07DSD%8d%03%09" + "%03%01%0a%81#=flex.data.messages.DataMessage" + "%13operation%11identity%1bcorrelationId%13messageId%15timeToLive%0fheaders%13timestamp%17destination%11clientId%09body" + "%04%03%0a%0b%01%05id"
					+ "%04" + "%b1!"
					+ "%01%06I5E3ACA20-7DBE-D902-A820-F8DE7759F6A3%06I7F5E5BB3-8049-9C7D-53B0-F8E26A1CCBA3" + "%04%00%0a%09"
					+ "%01%04%00%06%1dfieldAssembler%06IC1249D89-1346-6891-0DD6-F8CBAD3A6037%09" + "%07%01%09"
					+ "%03%01%06%0bvalue%0a%81%13Kcom.firstbest.underwriting.form.Field%22%0browId'validationErrorCode" + "%09name%11disabled%0dformId" + "%1ffieldTemplateId%0dhidden" + "%18"
					+ "%06%11Annual%04" + "%00"
					+ "%01%06%1dauditFrequency" + "%02%04%9aF%04%db>" + "%02"
					+ "%04" + "%b1!"
					+ "%0a%0d%06%01%04%00%01%066%02%04%9aF%04%db>%02%04%b1!%06"
					+ "%1e%0a%09%09DSId%06I" + wlActiveDSId
					+ "%15DSEndpoint%06%1dmy-polling-amf"
					+ "%01%0c!" + "%c1" + "$" + "%9d%89" + "%13Fh" + "%91" + "%0d" + "%d6%f8%cb%ad:`" + "7"
					+ "%0c!" + "^" + ":%ca" + " " + "}%be%d9%02" + "%a8" + " %f8%dewY%f6%a3"
					+"%01%06%01%02%04%07"
					;

			// If both deserialization passes fail, the constructor throws WLAmfException, which is
			// logged by the catch below.
			WLAmfMessage amfMessage = new WLAmfMessage(wlTemporary);
			
			
			logger.info("==============================================");

			// generateSetCode returns null when there is no message or generation fails, and that
			// null is logged as is.
			String outPath2 = amfMessage.generateSetCode();
			logger.info(outPath2);

			// Each path starts at the ActionMessage root. The writes come before the reads and the
			// second dump, so those show the updated values.
			amfMessage.setValue("ActionMessage.bodies(0).data[0].messageIdBytes[0]", 108.0);
			amfMessage.setNumericValue("ActionMessage.bodies(0).data[0].timeToLive", 8.2);
			amfMessage.setStringValue("ActionMessage.bodies(0).targetURI", "MOMO");
			
			logger.info("==============================================");
			
			logger.info(" TEST1 = " + amfMessage.getNumericValue("ActionMessage.bodies(0).data[0].timeToLive"));
			logger.info(" TEST2 = " + amfMessage.getStringValue("ActionMessage.bodies(0).data[0].messageId"));
			logger.info(" TEST1 = " + amfMessage.getNumericValue("ActionMessage.version"));

			logger.info("==============================================");

			// Running set code generation again after the edits lets its output be compared with
			// the first dump.
			outPath2 = amfMessage.generateSetCode();
			logger.info(outPath2);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occured", e);
		}
	}

}
