/*
 * After the Spring context refreshes, a daemon thread calls reload at a fixed delay, and reload
 * can also be run over JMX. Each scan compares the folder's files, by name and full text, with the
 * text it saw last time. New or changed files are parsed through JAXB into Definition and then
 * RemoteServer, removed ones are dropped, and each processor is told of the change. The scan state
 * (contents, entries) is guarded by the object's lock, while remoteServers can also be read
 * without it. Setters must run before the refresh event for their values to take effect.
 */
package com.pb.spectrum.platform.server.config.api.remote.impl;

import com.pb.spectrum.api.remoting.RemoteManagerProxyFactory;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.common.remote.impl.RemoteServerEntryImpl;
import com.pb.spectrum.platform.server.config.api.remote.RemoteServerConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * This server's own definition (its agent's host:port as id) and the remote servers it knows, by id. Remote servers
 * are authored in {@code app/conf/remoteservers/*.xml}, read once the context is up and again every few seconds; each
 * one added, changed or removed is handed to every remote server processor.
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=RemoteServerConfigurationProvider", description = "Remote servers")
public class RemoteServerConfigurationProviderImpl implements RemoteServerConfigurationProvider, LocalServerProvider,
        RemoteManagerProxyFactory, ApplicationListener<ContextRefreshedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(RemoteServerConfigurationProviderImpl.class);

    private final ServerDefinition localServer;
    /**
     * A concurrent map because the lookup methods read it without the lock that reload holds while
     * changing it.
     */
    private final Map<String, RemoteServer> remoteServers = new ConcurrentHashMap<>();
    private final File directory = new File(CommonSystemUtils.CONF_DIR, "remoteservers");
    /** By file name: the file's content when read, and its entry. */
    private final Map<String, String> contents = new HashMap<>();
    /**
     * Keyed by the same file names as contents; the two maps are always put into and removed from
     * together, so a name is in both or in neither.
     */
    private final Map<String, RemoteServerEntry> entries = new HashMap<>();
    /**
     * With no processors injected, reload still keeps the maps current.
     */
    private List<RemoteServerProcessor> remoteServerProcessors = Collections.emptyList();
    /**
     * Milliseconds between the end of one scan and the start of the next. It is read only when the
     * scanner starts, so calling setInterval after the refresh changes nothing, and
     * scheduleWithFixedDelay rejects a value of zero or less.
     */
    private long interval = 2000;
    private ScheduledExecutorService scanner;

    public RemoteServerConfigurationProviderImpl(PlatformRuntimeManager platformRuntimeManager) {
        // The local server's id is the text of the agent's runtime identifier.
        this.localServer = new ServerDefinition(platformRuntimeManager.getAgentRuntimeIdentifier().toString(), false);
    }

    public void setRemoteServerProcessors(List<RemoteServerProcessor> remoteServerProcessors) {
        this.remoteServerProcessors = remoteServerProcessors;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    @Override
    public ServerDefinition getLocalServer() {
        return localServer;
    }

    @Override
    public RemoteServer getRemoteServerById(String id) {
        return remoteServers.get(id);
    }

    @Override
    public RemoteServer getRemoteServerByName(String name) {
        // Linear scan that returns the first match in the map's iteration order, so if names
        // repeat, which server is returned is not fixed; no match gives null.
        return remoteServers.values().stream().filter(s -> s.getName().equals(name)).findFirst().orElse(null);
    }

    /** Starts reading the folder once every processor of the context is ready. */
    @Override
    public synchronized void onApplicationEvent(ContextRefreshedEvent event) {
        // Spring may publish a refresh event more than once, and this guard keeps it to one
        // scanner.
        if (scanner == null) {
            scanner = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "remote-servers");
                // A daemon thread, so the scanner does not keep the JVM running.
                thread.setDaemon(true);
                return thread;
            });
            // The first scan runs at once, and each later one starts interval ms after the
            // previous one ends, so scans never overlap.
            scanner.scheduleWithFixedDelay(this::reload, 0, interval, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void stop() {
        if (scanner != null) {
            // Interrupts a scan in progress. Because scanner stays non-null, a later refresh event
            // does not start scanning again.
            scanner.shutdownNow();
        }
    }

    /** Reads the remote servers' folder and hands each change to the processors. */
    @ManagedOperation(description = "Reads app/conf/remoteservers again")
    public synchronized void reload() {
        Map<String, String> read = new HashMap<>();
        // listFiles returns null when the folder is missing or unreadable; that is treated as an
        // empty folder, so every known server is removed.
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".xml"));
        for (File file : files != null ? files : new File[0]) {
            try {
                read.put(file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // An unreadable file is left out of read, so a server it held before is treated as
                // removed in this scan.
                logger.warn("Unable to read remote server {}", file, e);
            }
        }
        // Loops over a copy of the keys because the loop removes from contents.
        for (String name : new ArrayList<>(contents.keySet())) {
            if (!read.containsKey(name)) {
                RemoteServerEntry entry = entries.remove(name);
                contents.remove(name);
                for (RemoteServerProcessor processor : remoteServerProcessors) {
                    // Processors hear of a removal before its id leaves remoteServers, so they can
                    // still look the server up.
                    call(() -> processor.processRemoveEntry(entry), entry);
                }
                remoteServers.remove(entry.getRemoteServer().getId());
            }
        }
        for (Map.Entry<String, String> file : read.entrySet()) {
            // Unchanged text skips both the parse and the notification; any edit to the text, even
            // whitespace, counts as a change.
            if (file.getValue().equals(contents.get(file.getKey()))) {
                continue;
            }
            RemoteServerEntry entry;
            try {
                entry = new RemoteServerEntryImpl(JAXB.unmarshal(new StringReader(file.getValue()), Definition.class).toRemoteServer());
            } catch (RuntimeException e) {
                logger.warn("Unable to read remote server {}", file.getKey(), e);
                // The previous entry and content are kept, so the file's text still differs on the
                // next scan and is parsed again.
                continue;
            }
            // current is the entry built from this file's previous text; null means the file is
            // new.
            RemoteServerEntry current = entries.put(file.getKey(), entry);
            contents.put(file.getKey(), file.getValue());
            if (current != null) {
                // The old id is removed first because an edit can change host or port, which
                // changes the id: moving port 8080 to 8443 replaces "h:8080" with "h:8443".
                remoteServers.remove(current.getRemoteServer().getId());
            }
            // Published before the processors run, so they can look the new server up.
            remoteServers.put(entry.getRemoteServer().getId(), entry.getRemoteServer());
            for (RemoteServerProcessor processor : remoteServerProcessors) {
                if (current == null) {
                    call(() -> processor.processAddEntry(entry), entry);
                } else {
                    call(() -> processor.processUpdateEntry(current, entry), entry);
                }
            }
        }
    }

    /**
     * Lets the lambdas throw checked exceptions, which call then catches.
     */
    private interface Change {
        void run() throws Exception;
    }

    /** A processor that fails (say, the remote server is down) is logged and the others still run. */
    private static void call(Change change, RemoteServerEntry entry) {
        try {
            change.run();
        } catch (Exception e) {
            logger.warn("Remote server {} not processed", entry.getRemoteServer().getName(), e);
        }
    }

    /** A remote server as authored: its id is its host:port. */
    @XmlRootElement(name = "remoteServer")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Definition {
        private String name;
        /**
         * When an element is absent from the XML, the host defaults to loopback and the port to 0.
         */
        private String host = "127.0.0.1";
        private int port;
        private boolean secure;
        private String user;
        private String password;
        private String version = "";
        /** In seconds. */
        private int connectionTimeout = 30;

        RemoteServer toRemoteServer() {
            // With host "spectrum1" and port 8080, the id is "spectrum1:8080".
            return new RemoteServer(host + ":" + port, name, host, port, secure, user, password, version, connectionTimeout);
        }
    }
}
