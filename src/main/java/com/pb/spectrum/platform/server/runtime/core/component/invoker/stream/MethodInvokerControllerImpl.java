package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

/**
 * The main class of a spawned remote component process.
 */
public class MethodInvokerControllerImpl implements MethodInvokerController {
}
