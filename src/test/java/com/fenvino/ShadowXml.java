/*
 * Replaces android.util.Xml.parse for Robolectric tests with the JDK SAX parser, so app code that
 * parses XML strings runs on the host. The parse is synchronous and sends every event to the given
 * handler.
 */
package com.fenvino;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The host's part: on a device android.util.Xml.parse runs the native expat library, which
 * Robolectric lacks; here the JDK's SAX parser does the same work (namespace-aware, as expat is).
 */
@Implements(android.util.Xml.class)
public class ShadowXml {
    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the handler receive URI and local-name pairs in the same way
        // as on a device.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(contentHandler);
        // The whole string is parsed in one call. Any SAXException or IOException goes to the
        // caller through the declared Exception.
        reader.parse(new InputSource(new StringReader(xml)));
    }
}
