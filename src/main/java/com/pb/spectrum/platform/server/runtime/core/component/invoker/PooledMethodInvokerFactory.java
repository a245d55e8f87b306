/*
 * Builds, for one component instance, a commons-pool2 GenericObjectPool of sessions, where each
 * session pairs a controller from the controller factory with the invoker of a
 * MethodInvokerSession over a ConnectionImpl. create sets the limit, adds one session up front and
 * wraps the pool in a PooledMethodInvoker. Each invoke applies the limit again, then borrows a
 * session, calls through it and returns or invalidates it. Destroying a session closes its invoker
 * and then shuts down its controller. setControllerFactory must be called before create.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.MethodInvokerController;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.MethodInvokerControllerFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.MethodInvokerSession;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.impl.ConnectionImpl;

import java.lang.reflect.Method;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives each remote component a pool of invoker sessions, each with a process of its own, up to the
 * maxActive of its metadata's Pool (set to create's maxActive, read at each call). The first session
 * is made by create, so a component that cannot start fails there.
 */
public class PooledMethodInvokerFactory implements MethodInvokerFactory {

    private static final Logger logger = LoggerFactory.getLogger(PooledMethodInvokerFactory.class);

    /**
     * Buffer size given to every new MethodInvokerSession: 1 << 20 = 1,048,576 bytes.
     */
    private static final long BUFFER_SIZE = 1 << 20;
    /**
     * Reply timeout given to every new MethodInvokerSession.
     */
    private static final int REPLY_TIMEOUT = 60_000;
    /**
     * Static, so it is shared by every pool in the JVM; the first session made gets count 1, the
     * next gets 2, and so on.
     */
    private static final AtomicInteger sessionCount = new AtomicInteger();

    /**
     * Read only when the pool makes a session, so it must be set before create.
     */
    private MethodInvokerControllerFactory controllerFactory;

    public void setControllerFactory(MethodInvokerControllerFactory controllerFactory) {
        this.controllerFactory = controllerFactory;
    }

    @Override
    public MethodInvoker create(String instanceId, String productName, ModuleInfo moduleInfo,
            RemoteBeanMetadata metadata, Properties properties, int maxActive, VMInfo vmInfo)
            throws MethodInvokerException {
        GenericObjectPool<Session> pool = new GenericObjectPool<>(new BasePooledObjectFactory<Session>() {
            @Override
            public Session create() throws Exception {
                // The controller is made outside the try: when this fails there is nothing to shut
                // down, and the exception leaves the pool as it is.
                MethodInvokerController controller = controllerFactory.create(metadata, moduleInfo, properties, vmInfo);
                try {
                    // When the session cannot be set up, the controller just made is shut down, so
                    // its process does not outlive the failure, and the error becomes a
                    // MethodInvokerSetupException.
                    MethodInvokerSession session = new MethodInvokerSession(new ConnectionImpl(controller), instanceId,
                            sessionCount.incrementAndGet(), BUFFER_SIZE, REPLY_TIMEOUT);
                    return new Session(controller, session.getMethodInvoker());
                } catch (Exception e) {
                    shutdown(controller);
                    throw new MethodInvokerSetupException(e);
                }
            }

            @Override
            public PooledObject<Session> wrap(Session session) {
                return new DefaultPooledObject<>(session);
            }

            @Override
            public void destroyObject(PooledObject<Session> pooled) {
                try {
                    // The invoker is closed first; a failure there is only logged, so the
                    // controller is shut down in every case.
                    pooled.getObject().invoker.close();
                } catch (MethodInvokerException e) {
                    logger.warn("Error closing a session of {}", instanceId, e);
                }
                shutdown(pooled.getObject().controller);
            }
        });
        // Set before the first borrow; because invoke reads this Pool object on every call, a
        // later change to it takes effect on the next call.
        metadata.getPool().setMaxActive(maxActive);
        try {
            // Makes the first session eagerly; on failure the pool is closed, a
            // MethodInvokerException (such as the setup exception thrown in create) is rethrown as
            // it is, and any other exception is wrapped.
            pool.addObject();
        } catch (Exception e) {
            pool.close();
            throw e instanceof MethodInvokerException ? (MethodInvokerException) e : new MethodInvokerSetupException(e);
        }
        return new PooledMethodInvoker(pool, metadata.getPool());
    }

    /**
     * Any exception is logged at debug level and dropped.
     */
    private static void shutdown(MethodInvokerController controller) {
        try {
            controller.shutdown();
        } catch (Exception e) {
            // the process ends while answering
            logger.debug("Shutdown of a remote component process", e);
        }
    }

    /**
     * Keeps a controller and its invoker together, so destroyObject can release both.
     */
    private static class Session {
        final MethodInvokerController controller;
        final MethodInvoker invoker;

        Session(MethodInvokerController controller, MethodInvoker invoker) {
            this.controller = controller;
            this.invoker = invoker;
        }
    }

    /** Runs each call on a session of the pool; a session whose process cannot be reached is dropped. */
    private static class PooledMethodInvoker implements MethodInvoker {
        private final GenericObjectPool<Session> pool;
        private final RemoteBeanMetadata.Pool limit;

        PooledMethodInvoker(GenericObjectPool<Session> pool, RemoteBeanMetadata.Pool limit) {
            this.pool = pool;
            this.limit = limit;
        }

        @Override
        public Object invoke(Method method, Object[] args) throws Throwable {
            // The limit is applied on every call; setting maxIdle equal to maxTotal lets returned
            // sessions stay idle in the pool instead of being destroyed. For example, with
            // maxActive 3, up to three sessions exist and all three can stay idle.
            pool.setMaxTotal(limit.getMaxActive());
            pool.setMaxIdle(limit.getMaxActive());
            Session session;
            try {
                // With the pool's default settings, borrowObject waits while every session is in
                // use; a failure to make a new session surfaces here.
                session = pool.borrowObject();
            } catch (MethodInvokerException e) {
                throw e;
            } catch (Exception e) {
                throw new MethodInvokerException(e);
            }
            try {
                // A MethodInvokerException means the process could not be reached, so that session
                // is destroyed; any other throwable comes from the component itself, so the
                // session goes back to the pool for reuse.
                Object result = session.invoker.invoke(method, args);
                pool.returnObject(session);
                return result;
            } catch (MethodInvokerException e) {
                pool.invalidateObject(session);
                throw e;
            } catch (Throwable t) {
                pool.returnObject(session);
                throw t;
            }
        }

        @Override
        public void close() {
            pool.close();
        }
    }
}
