package com.pb.spectrum.platform.server.runtime.core.report.impl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ddlutils.model.Database;

/** A data schema created in the reporting database, and the ids of the servers that use it. */
public class DataSchemaRegistration {
    private String name;
    private Database database;
    private final Set<String> servers = ConcurrentHashMap.newKeySet();

    public void setName(String name) {
        this.name = name;
    }

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    public void addServer(String serverId) {
        servers.add(serverId);
    }

    public void removeServer(String serverId) {
        servers.remove(serverId);
    }

    public Set<String> getServers() {
        return servers;
    }
}
