package com.pb.spectrum.platform.server.config.api.connection.jdbc;

import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverParameter;

import java.util.List;

/** The properties that a JDBC resource connection offers. */
public enum JdbcProperties {

    CONNECTION;

    public final PropertyMetadata URL = new PropertyMetadata("url");
    public final PropertyMetadata USERNAME = new PropertyMetadata("username");
    public final PropertyMetadata PASSWORD = new PropertyMetadata("password");

    /** One property for each field of a connection-string template. */
    public List<PropertyMetadata> getPropertiesMetadata(String connectionStringTemplate) {
        throw new UnsupportedOperationException("Not yet: JDBC data sources: drivers registered and deployed from *.jdbc folders, connections tested, quote identifier read, entities browsed");
    }

    public PropertyMetadata getPropertyMetadata(JdbcDriverParameter parameter) {
        throw new UnsupportedOperationException("Not yet: JDBC data sources: drivers registered and deployed from *.jdbc folders, connections tested, quote identifier read, entities browsed");
    }
}
