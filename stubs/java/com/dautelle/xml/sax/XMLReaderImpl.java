/*
 * Stand-in for the SAX2 parser com.dautelle.xml.sax.XMLReaderImpl of an old
 * third-party XML library that no registry serves: it hands the parsing on to
 * the Xerces SAX parser.
 */
package com.dautelle.xml.sax;

import org.apache.xerces.parsers.SAXParser;

public class XMLReaderImpl extends SAXParser {
}
