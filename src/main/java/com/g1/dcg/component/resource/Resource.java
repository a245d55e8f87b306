package com.g1.dcg.component.resource;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.Versionable;

import java.util.Properties;

/**
 * A named resource of a product module, giving access to its beans.
 */
public interface Resource extends Versionable, Expirable {

    Object get(String name);

    Properties getProperties();
}
