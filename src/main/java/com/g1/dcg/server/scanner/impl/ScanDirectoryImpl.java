package com.g1.dcg.server.scanner.impl;

import com.g1.dcg.server.deploy.Deployer;
import com.g1.dcg.server.scanner.ScanDirectory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls one folder. A new entry (file or folder) goes to the first deployer that accepts it; a
 * changed one is undeployed and deployed again; a removed one is undeployed by the deployer that
 * took it. A failed deployment is logged and tried again only once the entry changes.
 */
public class ScanDirectoryImpl implements ScanDirectory {

    private static final Logger logger = LoggerFactory.getLogger(ScanDirectoryImpl.class);

    private final File directory;
    private final List<Deployer> deployers;
    private final long interval;
    private final Map<File, Entry> entries = new HashMap<>();
    private ScheduledExecutorService executor;

    ScanDirectoryImpl(File directory, List<Deployer> deployers, long interval) {
        this.directory = directory;
        this.deployers = deployers;
        this.interval = interval;
    }

    @Override
    public synchronized void start() {
        if (executor == null) {
            directory.mkdirs();
            // The first scan is part of the start: what the folder holds is deployed before the server is up.
            scan();
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "scanner " + directory.getName());
                thread.setDaemon(true);
                return thread;
            });
            executor.scheduleWithFixedDelay(this::scan, interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void stop() {
        if (executor != null) {
            executor.shutdown();
            try {
                executor.awaitTermination(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
    }

    @Override
    public File getDirectory() {
        return directory;
    }

    private void scan() {
        try {
            File[] files = directory.listFiles();
            Map<File, Long> seen = new HashMap<>();
            for (File file : files != null ? files : new File[0]) {
                seen.put(file, stamp(file));
            }
            for (File file : new ArrayList<>(entries.keySet())) {
                if (!seen.containsKey(file)) {
                    undeploy(entries.remove(file));
                }
            }
            for (Map.Entry<File, Long> found : seen.entrySet()) {
                Entry entry = entries.get(found.getKey());
                if (entry != null && entry.stamp == found.getValue()) {
                    continue;
                }
                if (entry != null) {
                    undeploy(entry);
                }
                entry = new Entry(toUrl(found.getKey()), found.getValue());
                entries.put(found.getKey(), entry);
                deploy(entry);
            }
        } catch (RuntimeException | MalformedURLException e) {
            logger.error("Scan of {} failed", directory, e);
        }
    }

    private void deploy(Entry entry) {
        for (Deployer deployer : deployers) {
            if (deployer.accepts(entry.url)) {
                entry.deployer = deployer;
                try {
                    deployer.deploy(entry.url);
                    logger.info("Deployed {}", entry.url);
                } catch (Exception e) {
                    logger.error("Deployment of {} failed", entry.url, e);
                }
                return;
            }
        }
    }

    private void undeploy(Entry entry) {
        if (entry.deployer != null) {
            try {
                entry.deployer.undeploy(entry.url);
                logger.info("Undeployed {}", entry.url);
            } catch (Exception e) {
                logger.error("Undeployment of {} failed", entry.url, e);
            }
        }
    }

    /** Changes when the entry, or a file directly inside a folder entry, is modified, added or removed. */
    private static long stamp(File file) {
        long stamp = file.lastModified() * 31 + file.length();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                stamp = stamp * 31 + child.getName().hashCode() + child.lastModified() + child.length();
            }
        }
        return stamp;
    }

    /** A plain file URL without the trailing slash of a folder, so deploy and undeploy see one URL. */
    private static URL toUrl(File file) throws MalformedURLException {
        return new URL("file", null, file.getAbsolutePath());
    }

    private static class Entry {
        private final URL url;
        private final long stamp;
        private Deployer deployer;

        Entry(URL url, long stamp) {
            this.url = url;
            this.stamp = stamp;
        }
    }
}
