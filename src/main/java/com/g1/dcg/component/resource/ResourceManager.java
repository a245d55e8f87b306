/*
 * Looks up resources by name and lists the names it can serve.
 */
package com.g1.dcg.component.resource;

import java.util.Collection;

public interface ResourceManager {

    Resource get(String name) throws ResourceException;

    Collection<String> listNames() throws ResourceException;
}
