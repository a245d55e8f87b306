package com.pb.spectrum.platform.server.common.protocols;

import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Makes a bean annotated as a stream protocol handler the JVM's handler of its protocol. Until the
 * file-servers issue adds that, it passes every bean through untouched (BeanPostProcessor's defaults).
 */
public class StreamProtocolHandlerPostProcessor implements BeanPostProcessor {
}
