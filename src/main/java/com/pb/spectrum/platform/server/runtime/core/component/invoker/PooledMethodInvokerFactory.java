package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;

import java.util.Properties;

/**
 * Gives each remote component a pool of up to maxActive invoker sessions.
 */
public class PooledMethodInvokerFactory implements MethodInvokerFactory {

    @Override
    public MethodInvoker create(String instanceId, String productName, ModuleInfo moduleInfo,
            RemoteBeanMetadata metadata, Properties properties, int maxActive, VMInfo vmInfo)
            throws MethodInvokerException {
        throw new UnsupportedOperationException("Not yet: Remote components: a @RemoteComponent bean runs in a spawned JVM and its methods are called through a pooled method invoker");
    }
}
