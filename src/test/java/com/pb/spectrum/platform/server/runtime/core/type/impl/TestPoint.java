package com.pb.spectrum.platform.server.runtime.core.type.impl;

/** A complex type of the test types XML. */
public class TestPoint {
}
