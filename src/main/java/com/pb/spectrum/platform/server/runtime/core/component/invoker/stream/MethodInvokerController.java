package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.rmi.Remote;

/**
 * The controller that a remote component process binds in the RMI registry under its component id.
 */
public interface MethodInvokerController extends Remote {
}
