package com.g1.dcg.stage.type;

import java.io.Serializable;
import java.util.Map;

/** Gives stages the server's conversion configuration. */
public interface ConversionManager {
    Map<String, Serializable> getConversionConfiguration();
}
