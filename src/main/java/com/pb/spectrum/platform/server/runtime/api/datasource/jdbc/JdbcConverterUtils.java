package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/** Conversions between configured JDBC drivers and connections and their runtime forms. */
public final class JdbcConverterUtils {
    private JdbcConverterUtils() {
    }

    /** Fills the template's ${name} fields from the options. */
    public static String buildUrl(String connectionStringTemplate, Map<String, String> options) {
        throw new UnsupportedOperationException("Not yet: JDBC data sources: drivers registered and deployed from *.jdbc folders, connections tested, quote identifier read, entities browsed");
    }

    public static JdbcDriverRegistration convert(DataSourceDriver dataSourceDriver) throws MalformedURLException {
        throw new UnsupportedOperationException("Not yet: JDBC data sources: drivers registered and deployed from *.jdbc folders, connections tested, quote identifier read, entities browsed");
    }

    public static DataSourceDriver convertToConfig(JdbcDriverRegistration registration) {
        throw new UnsupportedOperationException("Not yet: JDBC data sources: drivers registered and deployed from *.jdbc folders, connections tested, quote identifier read, entities browsed");
    }

    public static JdbcDataSourceConnection convertToRuntime(DataSourceConnection dataSourceConnection) {
        throw new UnsupportedOperationException("Not yet: JDBC data sources: drivers registered and deployed from *.jdbc folders, connections tested, quote identifier read, entities browsed");
    }

    public static ClassLoader createClassLoader(List<URL> urls) {
        throw new UnsupportedOperationException("Not yet: JDBC data sources: drivers registered and deployed from *.jdbc folders, connections tested, quote identifier read, entities browsed");
    }
}
