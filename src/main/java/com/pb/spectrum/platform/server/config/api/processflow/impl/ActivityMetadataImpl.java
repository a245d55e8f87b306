/*
 * Immutable pair of an activity's name and type, returned exactly as given; the dataflow factory
 * fills them with the dataflow's name and the Dataflow entity type's name.
 */
package com.pb.spectrum.platform.server.config.api.processflow.impl;

import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;

public class ActivityMetadataImpl implements ActivityMetadata {
    private final String name;
    private final String type;

    public ActivityMetadataImpl(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }
}
