/*
 * Identifies a server by id, with a flag for remote ones.
 */
package com.pb.spectrum.platform.server.common.remote;

import java.io.Serializable;
import java.util.Objects;

/** A server that stages, services, templates and types are registered for; equal by id. */
public class ServerDefinition implements Serializable {

    private final String id;
    private final boolean remote;

    public ServerDefinition(String id, boolean remote) {
        this.id = id;
        this.remote = remote;
    }

    public String getId() {
        return id;
    }

    public boolean isRemote() {
        return remote;
    }

    @Override
    public boolean equals(Object o) {
        // Ignores the remote flag and the subclass, so a local definition and a RemoteServer with
        // one id are equal; two null ids are equal.
        return this == o || (o instanceof ServerDefinition && Objects.equals(id, ((ServerDefinition) o).id));
    }

    @Override
    public int hashCode() {
        // Hashes the id only, matching equals; a null id hashes to 0.
        return Objects.hashCode(id);
    }
}
