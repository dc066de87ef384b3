package com.zentera.pmm.jmxpm;

import org.apache.xerces.parsers.SAXParser;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**  
 * 
 * This class replace the current parser in the org.jdom.input.SAXBuilder with the Apache Xerces parser.
 * 
 */

public class XercesBuilder extends SAXBuilder {
	/**
	 * Parsing always goes through the Xerces SAXParser, whatever the JAXP default is. If either
	 * feature cannot be set, the build fails instead of returning a parser that resolves external
	 * entities.
	 */
	protected XMLReader createParser() throws JDOMException {
		XMLReader parser = new SAXParser();
		// external entities are not resolved
		try {
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			throw new JDOMException("Cannot configure the Xerces parser", e);
		}
		return parser;
	}
}
