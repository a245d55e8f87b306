package com.pb.spectrum.api.metadata.model.entity;

/**
 * What a metadata connection reports for one entity.
 */
public interface EntityItem {
}
