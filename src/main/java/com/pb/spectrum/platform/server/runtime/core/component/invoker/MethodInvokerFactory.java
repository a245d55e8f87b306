/*
 * Contract for whatever spawns component processes: one call yields a MethodInvoker for one
 * instance, or a MethodInvokerException when that fails.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;

import java.util.Properties;

/**
 * Makes the method invoker of one remote component instance.
 */
public interface MethodInvokerFactory {

    /**
     * The pooled implementation uses maxActive as the session limit of the invoker it returns.
     */
    MethodInvoker create(String instanceId, String productName, ModuleInfo moduleInfo,
            RemoteBeanMetadata metadata, Properties properties, int maxActive, VMInfo vmInfo)
            throws MethodInvokerException;
}
