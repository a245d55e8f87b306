/*
 * Static helpers that move JDBC driver and connection data between configuration objects and
 * runtime objects, and that build URLs from a connection string template. Converting a driver to
 * its runtime registration copies every field and supplies a class loader when the configuration
 * has none. Converting back copies the same fields, class loader included. The private constructor
 * keeps the class from being instantiated.
 */
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverURL;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Conversions between configured JDBC drivers and connections and their runtime forms. */
public final class JdbcConverterUtils {

    /**
     * Matches ${name} placeholders. Group 1 is the name between the braces, which must be
     * non-empty and contain no closing brace.
     */
    public static final Pattern FIELD = Pattern.compile("\\$\\{([^}]+)\\}");

    private JdbcConverterUtils() {
    }

    /** Fills the template's ${name} fields from the options; a field without an option becomes empty. */
    public static String buildUrl(String connectionStringTemplate, Map<String, String> options) {
        Matcher matcher = FIELD.matcher(connectionStringTemplate);
        StringBuilder url = new StringBuilder();
        while (matcher.find()) {
            String value = options == null ? null : options.get(matcher.group(1));
            // quoteReplacement keeps dollar signs and backslashes in option values literal;
            // otherwise a value such as pa$s would be read as a group reference and fail.
            matcher.appendReplacement(url, Matcher.quoteReplacement(value == null ? "" : value));
        }
        // appendTail adds the text after the last placeholder, so a template without placeholders
        // comes back unchanged.
        matcher.appendTail(url);
        return url.toString();
    }

    /** A configured driver without a class loader gets one over its driver URLs. */
    public static JdbcDriverRegistration convert(DataSourceDriver dataSourceDriver) throws MalformedURLException {
        ClassLoader classLoader = dataSourceDriver.getClassLoader();
        // A class loader already on the driver is reused. Only a missing one is built from the
        // driver URLs, and any URL that does not parse aborts the conversion with
        // MalformedURLException.
        if (classLoader == null) {
            List<URL> urls = new ArrayList<>();
            for (DataSourceDriverURL driverUrl : dataSourceDriver.getDriverUrls()) {
                urls.add(new URL(driverUrl.getUrl()));
            }
            // The new loader is a URLClassLoader whose parent is this class's loader, so it asks
            // that parent first for any class.
            classLoader = createClassLoader(urls);
        }
        return new JdbcDriverRegistration(dataSourceDriver.getId(), dataSourceDriver.getName(),
                dataSourceDriver.getAutoDeployedName(), dataSourceDriver.getJdbcDriverClassName(),
                dataSourceDriver.getConnectionStringTemplate(), dataSourceDriver.isReadOnly(),
                dataSourceDriver.isAutoDeployed(), dataSourceDriver.getParameters(), dataSourceDriver.getDescription(),
                dataSourceDriver.getDriverUrls(), classLoader);
    }

    public static DataSourceDriver convertToConfig(JdbcDriverRegistration registration) {
        // The registration's class loader, including one built by convert, is carried back into
        // the configuration.
        return new DataSourceDriver(registration.getId(), registration.getName(), registration.getAutoDeployedName(),
                registration.getJdbcDriverClassName(), registration.getConnectionStringTemplate(),
                registration.isReadOnly(), registration.isAutoDeployed(), registration.getParameters(),
                registration.getDescription(), registration.getDriverUrls(), registration.getClassLoader());
    }

    /** The runtime connection is named by the driver it goes through. */
    public static JdbcDataSourceConnection convertToRuntime(DataSourceConnection dataSourceConnection) {
        return new JdbcDataSourceConnection(dataSourceConnection.getDriver(), dataSourceConnection.getOptions());
    }

    public static ClassLoader createClassLoader(List<URL> urls) {
        // Each call creates a new loader, and its parent is the loader of this class.
        return new URLClassLoader(urls.toArray(new URL[0]), JdbcConverterUtils.class.getClassLoader());
    }
}
