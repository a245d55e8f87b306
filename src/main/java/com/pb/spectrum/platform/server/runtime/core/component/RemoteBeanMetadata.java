package com.pb.spectrum.platform.server.runtime.core.component;

/**
 * What describes a remote component: its name, module, bean class, thread safety and pool.
 */
public class RemoteBeanMetadata {

    private String name;
    private String module;
    private Class<?> beanClass;
    private boolean threadsafe;
    private final Pool pool = new Pool();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    public void setBeanClass(Class<?> beanClass) {
        this.beanClass = beanClass;
    }

    public void setThreadsafe(boolean threadsafe) {
        this.threadsafe = threadsafe;
    }

    public Pool getPool() {
        return pool;
    }

    /** Settings of the pool of method invokers of the component. */
    public static class Pool {

        private volatile int maxActive;

        public int getMaxActive() {
            return maxActive;
        }

        public void setMaxActive(int maxActive) {
            this.maxActive = maxActive;
        }
    }
}
