package com.pb.spectrum.platform.server.config.api.service;

/** A service: the name it is called by and the id of the server it runs on. */
public class ServiceConfiguration {

    private String name;
    private String serverId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServerId() {
        return serverId;
    }
}
