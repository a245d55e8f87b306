/*
 * Wraps an Apache Commons Pool GenericObjectPool with the library's default settings. Its factory
 * calls the supplier to make each new process, so a process is created only when a borrow finds no
 * idle one.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool.impl;

import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.PooledDataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServicePool;

import java.util.function.Supplier;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;

/** The dataflow processes of one service, made as requests need them. */
class ServicePoolImpl implements ServicePool {

    private final GenericObjectPool<PooledDataflowProcess> pool;

    ServicePoolImpl(Supplier<PooledDataflowProcess> processes) {
        pool = new GenericObjectPool<>(new BasePooledObjectFactory<PooledDataflowProcess>() {
            @Override
            public PooledDataflowProcess create() {
                // The pool calls this only when it needs a process it doesn't have idle.
                return processes.get();
            }

            @Override
            public PooledObject<PooledDataflowProcess> wrap(PooledDataflowProcess process) {
                return new DefaultPooledObject<>(process);
            }
        });
    }

    @Override
    public Object borrowObject() throws Exception {
        return pool.borrowObject();
    }

    @Override
    public void returnObject(Object process) {
        // The cast requires an object obtained from borrowObject; any other type throws
        // ClassCastException.
        pool.returnObject((PooledDataflowProcess) process);
    }

    @Override
    public void clear() {
        // GenericObjectPool.clear destroys idle processes only; processes on loan stay out and can
        // still be returned afterwards.
        pool.clear();
    }

    void close() {
        // After close, borrowObject on this pool fails. The manager calls this when a service's
        // pool is replaced or removed, and on stop.
        pool.close();
    }
}
