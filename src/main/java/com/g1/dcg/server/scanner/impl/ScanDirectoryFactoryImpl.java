package com.g1.dcg.server.scanner.impl;

import com.g1.dcg.server.deploy.Deployer;
import com.g1.dcg.server.scanner.ScanDirectory;
import com.g1.dcg.server.scanner.ScanDirectoryFactory;

import java.io.File;
import java.util.List;

/** Makes scanners that poll their folder every {@code interval} ms and hand its entries to the deployers. */
public class ScanDirectoryFactoryImpl implements ScanDirectoryFactory {

    private List<Deployer> deployers;
    private long interval = 2000;

    public void setDeployers(List<Deployer> deployers) {
        this.deployers = deployers;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    @Override
    public ScanDirectory createScanDirectory(File directory) {
        return new ScanDirectoryImpl(directory, deployers, interval);
    }
}
