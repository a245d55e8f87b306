package com.pb.spectrum.platform.server.runtime.core.processflow;

/** An activity that a module archive declares. */
public interface ActivitySpecification {
}
