package com.g1.dcg.stage;

import java.net.URL;

/** Stage settings that name a stream location, so the stage can be overwritten. */
public interface URLProvider {
    /** The stream location, or null. */
    URL getURL();
}
