/*
 * Turns an XML string into a DOM document, building a new namespace-aware parser on each call with
 * secure processing switched on.
 */
package com.g1.cdq.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XMLUtil {
    private XMLUtil() {
    }

    /** Parses an XML string into a namespace-aware DOM document. */
    public static Document createDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        // A new factory on each call means no parser state is shared between callers or threads.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Secure processing makes the parser apply the JAXP processing limits, so input that
        // exceeds them fails with SAXException.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
