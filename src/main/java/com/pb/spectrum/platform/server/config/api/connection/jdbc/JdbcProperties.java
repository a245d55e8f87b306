/*
 * Gives the property metadata of JDBC connections through its single constant. That constant holds
 * fixed url, username and password properties. It also makes one property per field named in a
 * connection-string template, and one per driver parameter.
 */
package com.pb.spectrum.platform.server.config.api.connection.jdbc;

import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcConverterUtils;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverParameter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

/** The properties that a JDBC resource connection offers. */
public enum JdbcProperties {

    CONNECTION;

    /**
     * These are instance fields of the single constant, so each is made once.
     */
    public final PropertyMetadata URL = new PropertyMetadata("url");
    public final PropertyMetadata USERNAME = new PropertyMetadata("username");
    public final PropertyMetadata PASSWORD = new PropertyMetadata("password");

    /** One property for each field of a connection-string template, in order, each once. */
    public List<PropertyMetadata> getPropertiesMetadata(String connectionStringTemplate) {
        // LinkedHashSet keeps the template's order and drops repeats, so a field used twice yields
        // one property.
        Set<String> names = new LinkedHashSet<>();
        Matcher matcher = JdbcConverterUtils.FIELD.matcher(connectionStringTemplate);
        while (matcher.find()) {
            // Group 1 of JdbcConverterUtils.FIELD is taken as the property name.
            names.add(matcher.group(1));
        }
        List<PropertyMetadata> properties = new ArrayList<>();
        for (String name : names) {
            properties.add(new PropertyMetadata(name));
        }
        return properties;
    }

    public PropertyMetadata getPropertyMetadata(JdbcDriverParameter parameter) {
        // Makes a new PropertyMetadata on each call; instances are not shared.
        return new PropertyMetadata(parameter.getName());
    }
}
