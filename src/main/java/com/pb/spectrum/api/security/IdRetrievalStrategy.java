package com.pb.spectrum.api.security;

import java.io.Serializable;

/**
 * Gives the ACL id of an element of a collection being filtered.
 */
@FunctionalInterface
public interface IdRetrievalStrategy {
    Serializable getId(Object obj);
}
