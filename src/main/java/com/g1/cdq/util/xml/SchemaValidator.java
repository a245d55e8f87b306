package com.g1.cdq.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/** Validates XML against W3C schemas found on the class path by resource name. */
public class SchemaValidator {
    private final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    private final Map<String, Schema> schemas = new ConcurrentHashMap<>();

    /**
     * Reads and closes the stream; fails with SAXException when the XML does not match the schema,
     * and with IOException when the schema resource is not found.
     */
    public void validate(InputStream inputStream, String schemaName) throws SAXException, IOException {
        try (InputStream in = inputStream) {
            getSchema(schemaName).newValidator().validate(new StreamSource(in));
        }
    }

    private Schema getSchema(String schemaName) throws SAXException, IOException {
        Schema schema = schemas.get(schemaName);
        if (schema == null) {
            URL url = findResource(schemaName);
            if (url == null) {
                throw new IOException("Schema not found on the class path: " + schemaName);
            }
            synchronized (schemaFactory) {
                schema = schemaFactory.newSchema(url);
            }
            schemas.put(schemaName, schema);
        }
        return schema;
    }

    private static URL findResource(String name) {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        URL url = contextLoader != null ? contextLoader.getResource(name) : null;
        return url != null ? url : SchemaValidator.class.getClassLoader().getResource(name);
    }
}
