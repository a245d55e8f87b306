package com.g1.dcg.server.classloader.impl;

import com.g1.dcg.server.classloader.ClassLoaderManager;

/** The server's class loader, the parent of every module's loader. */
public class ClassLoaderManagerImpl implements ClassLoaderManager {

    @Override
    public ClassLoader getClassLoader() {
        return ClassLoaderManagerImpl.class.getClassLoader();
    }
}
