/*
 * Turns a URL into the one to use; it can be written as a lambda.
 */
package com.pb.spectrum.api.fileserver;

import java.io.IOException;
import java.net.URL;

@FunctionalInterface
public interface URLPreprocessor {
    URL preprocessUrl(URL url) throws IOException;
}
