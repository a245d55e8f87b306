package com.pb.spectrum.platform.server.common.manager;

import org.springframework.context.SmartLifecycle;

/** A manager started and stopped with its Spring context; subclasses call super.start()/stop(). */
public abstract class AbstractSmartLifecycleManager implements SmartLifecycle {

    private volatile boolean running;

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
