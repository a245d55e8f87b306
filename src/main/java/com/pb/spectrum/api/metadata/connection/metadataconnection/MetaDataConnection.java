/*
 * Lists the entities a connection reaches and then describes chosen ones: getEntitySchema yields
 * EntityInfo values, and getEntityMetadata returns a map keyed by those values, which compare by
 * path and name. close ends the connection.
 */
package com.pb.spectrum.api.metadata.connection.metadataconnection;

import com.pb.spectrum.api.metadata.connection.ResourceConnection;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.model.EntityInfo;
import com.pb.spectrum.api.metadata.model.entity.EntityItem;

import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;

/**
 * A resource connection that reads the schema of the entities it reaches.
 */
public interface MetaDataConnection extends ResourceConnection {
    List<EntityInfo> getEntitySchema() throws ResourceConnectionException;

    Map<EntityInfo, EntityItem> getEntityMetadata(List<EntityInfo> entities) throws ResourceConnectionException;

    void close() throws ResourceException;
}
