package com.pb.spectrum.platform.server.common.deploy.car.aspects;

/** Writes the weaving configuration that routes remote-component calls to their invokers. */
public interface AOPFileGenerator {
}
