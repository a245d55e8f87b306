package com.pb.spectrum.platform.server.runtime.core.process.impl;

import com.pb.spectrum.platform.server.runtime.core.process.JavaProcessCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs the end of each remote component process; a non-zero exit code is a warning. */
public class JavaProcessCallbackImpl implements JavaProcessCallback {

    private static final Logger logger = LoggerFactory.getLogger(JavaProcessCallbackImpl.class);

    @Override
    public void processEnded(String id, int exitCode) {
        if (exitCode == 0) {
            logger.info("Process {} ended", id);
        } else {
            logger.warn("Process {} ended with exit code {}", id, exitCode);
        }
    }
}
