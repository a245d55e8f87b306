package com.pb.spectrum.api.metadata.model;

import com.pb.spectrum.api.metadata.model.entity.EntityItem;

/**
 * The metadata (e.g. the columns) of one entity.
 */
public interface EntityItemMetadata extends EntityItem {
}
