/*
 * Publishing contract whose single operation undeploys a driver given its name.
 */
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

public interface JdbcDataSourceRuntimePublisher {
    void undeployDriver(String name);
}
