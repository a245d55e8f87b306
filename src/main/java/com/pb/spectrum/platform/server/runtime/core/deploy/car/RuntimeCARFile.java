/*
 * Reads a CAR archive's descriptor JSON once, on the first call that needs it, and turns its
 * top-level keys into stage, report template, connection, monitor and schema objects. Every getter
 * goes through descriptor(), which opens the jar at the URL's file path and caches the parsed
 * tree. List keys pass through readList and convert, which map each element with a field-visible
 * copy of the given mapper. An absent key gives an empty list, an empty map or null instead of
 * failing, and I/O or mapping errors surface as UncheckedIOException.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.common.deploy.car.CARVerifier;
import com.pb.spectrum.platform.server.common.deploy.car.CarInfo;
import com.pb.spectrum.platform.server.common.deploy.car.component.DeployedStageSpecification;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.deploy.car.stage.impl.DataSchemaImpl;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.config.api.connection.metadata.ResourceConnectionMetadata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.ddlutils.io.DatabaseIO;

/**
 * The content of a CAR archive's descriptor, read with the given object mapper when first asked for.
 * Its keys: product, stages, dataSchema, reportTemplates, resourceConnections, monitors (see README).
 */
public class RuntimeCARFile {

    private final CarInfo.CarMetadata carMetadata;
    private final URL url;
    private final ClassLoader classLoader;
    private final ObjectMapper objectMapper;
    /**
     * Null until descriptor() first parses the archive; it is written and read only inside that
     * synchronized method.
     */
    private JsonNode descriptor;

    public RuntimeCARFile(CarInfo.CarMetadata carMetadata, URL url, ClassLoader classLoader, ObjectMapper objectMapper) {
        this.carMetadata = carMetadata;
        this.url = url;
        this.classLoader = classLoader;
        // Descriptor classes without setters are read through their fields.
        this.objectMapper = objectMapper.copy().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }

    /** The product name; the CAR's name when the descriptor names none. */
    public String getName() {
        JsonNode product = descriptor().get("product");
        return product != null ? product.asText() : carMetadata.getName();
    }

    public Collection<ReportTemplateSpecification> getReportTemplates() {
        List<ReportTemplateSpecification> templates = readList("reportTemplates", ReportTemplateSpecification.class);
        // Each call maps new template objects, so every call sets the class loader again on its
        // own copies.
        for (ReportTemplateSpecification template : templates) {
            template.setTemplateClassLoader(classLoader);
        }
        return templates;
    }

    public Collection<DeployedStageSpecification> getStageSpecs() {
        return readList("stages", DeployedStageSpecification.class);
    }

    public ResourceConnectionMetadata getResourceConnectionMetadata() {
        JsonNode node = descriptor().get("resourceConnections");
        return node != null ? convert(node, ResourceConnectionMetadata.class) : null;
    }

    /** Monitor name to the URL of its resource in the archive. */
    public Map<String, URL> getMonitorMap() {
        Map<String, URL> monitors = new LinkedHashMap<>();
        JsonNode node = descriptor().get("monitors");
        if (node != null) {
            // Each field of the monitors object is one monitor. The LinkedHashMap keeps the
            // descriptor's order, and a path the class loader cannot find maps to null.
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> monitor = it.next();
                monitors.put(monitor.getKey(), classLoader.getResource(monitor.getValue().asText()));
            }
        }
        return monitors;
    }

    /** The reporting tables of the ddlutils schema XML that dataSchema names in the archive; null when it names none. */
    public DataSchema getDataSchema() {
        JsonNode node = descriptor().get("dataSchema");
        if (node == null) {
            return null;
        }
        // Unlike the descriptor, the schema is not cached: each call reopens the jar and parses
        // the XML again. The URL must point at a local file, because only its path part is used.
        try (JarFile jar = new JarFile(new File(url.getFile()))) {
            JarEntry entry = jar.getJarEntry(node.asText());
            if (entry == null) {
                throw new IllegalStateException("Data schema [" + node.asText() + "] is not in " + url);
            }
            try (Reader in = new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8)) {
                return new DataSchemaImpl(new DatabaseIO().read(in));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls parse the archive only once; after that, every
     * caller gets the same cached tree.
     */
    private synchronized JsonNode descriptor() {
        if (descriptor == null) {
            try (JarFile jar = new JarFile(new File(url.getFile()));
                 InputStream in = jar.getInputStream(jar.getEntry(CARVerifier.DESCRIPTOR))) {
                descriptor = objectMapper.readTree(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return descriptor;
    }

    private <T> List<T> readList(String key, Class<T> type) {
        List<T> list = new ArrayList<>();
        JsonNode node = descriptor().get(key);
        if (node != null) {
            // An array yields its elements in order; for example, a stages array of two objects
            // gives a list of two specs.
            for (JsonNode element : node) {
                list.add(convert(element, type));
            }
        }
        return list;
    }

    /**
     * Jackson's processing exceptions are IOExceptions, so a descriptor element that does not fit
     * the target class ends up here as an UncheckedIOException.
     */
    private <T> T convert(JsonNode node, Class<T> type) {
        try {
            return objectMapper.treeToValue(node, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
