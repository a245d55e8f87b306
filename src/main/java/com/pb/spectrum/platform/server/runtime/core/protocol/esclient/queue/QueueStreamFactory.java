/*
 * Opens either end of a named stream between agents, keyed by the URL path and coordinated through
 * a shared entity cache. A registering caller creates the cache entry with this agent's identity
 * if none exists, while a non-registering caller polls until the entry appears. The entry's agent
 * then decides between an in-memory local queue and a remote streaming service. Local streams are
 * wrapped so each close decrements the entry, which is removed once it reaches zero. start must
 * run before any local stream is made, and after setTimeout, since the timeout is read only there.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

import com.g1.cdq.util.net.URLUtil;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.platform.server.common.streaming.StreamingServiceFactory;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.protocol.esclient.StreamFactory;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueStreamFactory implements StreamFactory {

  private static final Logger logger = LoggerFactory.getLogger(QueueStreamFactory.class);
  /**
   * Queue capacity handed to the local factory: 65 * 1024 = 66560.
   */
  private static final int DEFAULT_QUEUE_SIZE = 65 * 1024;
  private static final int DEFAULT_TIMEOUT = -1;
  private static final int CACHE_RETRIES = 5;

  private int timeout = DEFAULT_TIMEOUT;
  private LocalStreamFactory localStreamFactory;
  private RemoteStreamFactory remoteStreamFactory;
  private PlatformRuntimeManager platformRuntimeManager;
  private EntityCache<String, ESClientEntry> esclientCache;

  public QueueStreamFactory(StreamingServiceFactory streamingServiceFactory) {
    this.remoteStreamFactory = new RemoteStreamFactory(streamingServiceFactory);
  }

  public void start() {
    this.localStreamFactory = new LocalStreamFactory(DEFAULT_QUEUE_SIZE, timeout);
  }

  public void setPlatformRuntimeManager(PlatformRuntimeManager runtimeMgr) {
    this.platformRuntimeManager = runtimeMgr;
  }

  public void setEsclientCache(EntityCache<String, ESClientEntry> cache) {
    this.esclientCache = cache;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  @Override
  public InputStream createInputStream(URL url) throws IOException {
    InputStream is;
    String streamId = getStreamId(url);
    boolean register = isRegister(url);
    ESClientEntry entry;

    if (register) {
      entry = registerId(streamId);
    } else {
      entry = getEntry(streamId);
    }

    // Only local streams are wrapped, so only they decrement the cache entry on close; remote
    // streams leave the entry alone.
    if (isLocal(entry)) {
      is = new CacheInputStream(streamId, localStreamFactory.createInputStream(streamId));
    } else {
      is = remoteStreamFactory.createInputStream(entry);
    }

    return is;
  }

  @Override
  public OutputStream createOutputStream(URL url) throws IOException {
    OutputStream os;
    String streamId = getStreamId(url);
    boolean register = isRegister(url);
    ESClientEntry entry;

    if (register) {
      entry = registerId(streamId);
    } else {
      entry = getEntry(streamId);
    }

    if (isLocal(entry)) {
      os = new CacheOutputStream(streamId, localStreamFactory.createOutputStream(streamId));
    } else {
      os = remoteStreamFactory.createOutputStream(entry);
    }

    return os;
  }

  private ESClientEntry registerId(String streamId) {
    ESClientEntry entry;

    // An existing entry is reused unchanged, so the first registration decides which agent owns
    // the stream.
    if ((entry = esclientCache.get(streamId)) == null) {
      entry = new ESClientEntry(streamId, platformRuntimeManager.getAgentRuntimeIdentifier());
      esclientCache.put(entry);
      logger.debug("Registered stream entry: {}", entry);
    }

    return entry;
  }

  /**
   * Polls the cache up to CACHE_RETRIES times with a one-second sleep between tries, so a missing
   * entry fails after roughly five seconds with IllegalStateException. After an interrupt the flag
   * stays set, so later sleeps return at once and the remaining tries run without waiting.
   */
  private ESClientEntry getEntry(String streamId) {
    int count = 0;
    ESClientEntry entry;

    // wait for the other side to register the stream
    while ((entry = esclientCache.get(streamId)) == null && count < CACHE_RETRIES) {
      try {
        ++count;
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }

    if (entry == null) {
      throw new IllegalStateException("Unregistered streamId=" + streamId);
    }

    return entry;
  }

  /**
   * Synchronized on this factory so closes of local streams decrement one at a time. A count still
   * above zero is written back with put so the cache holds the decremented value, and an absent
   * entry is only logged.
   */
  private synchronized void closeCached(Cached cached) {
    ESClientEntry entry = esclientCache.get(cached.getId());
    logger.debug("Closing cached entry: {}",
            entry != null ? entry : "null entry for id=" + cached.getId());

    if (entry != null) {
      if (entry.close()) {
        esclientCache.remove(cached.getId());
        logger.debug("Removed cached entry: {}", entry);
      } else {
        esclientCache.put(entry);
      }
    }
  }

  private boolean isLocal(ESClientEntry entry) {
    // Compares with the running agent's identifier, so an entry created by registerId on this
    // agent counts as local.
    return entry.getAgentIdentifier().equals(platformRuntimeManager.getAgentRuntimeIdentifier());
  }

  private String getStreamId(URL url) {
    // The path alone is the stream id, so host and query play no part; a URL with path /abc and
    // query register=false gives /abc.
    return url.getPath();
  }

  /**
   * Registering is the default: no register parameter, or register=true, registers, while
   * register=false makes this side wait for the peer's entry.
   */
  private Boolean isRegister(URL url) {
    Map<String, String> queryParams = URLUtil.getQueryParams(url);
    return !queryParams.containsKey("register")
            || Boolean.parseBoolean(queryParams.get("register"));
  }

  /**
   * Lets closeCached read the stream id from either wrapper type.
   */
  private interface Cached {
    String getId();
  }

  private class CacheInputStream extends FilterInputStream implements Cached {

    private String streamId;
    private boolean closed;

    CacheInputStream(String id, InputStream is) {
      super(is);
      this.streamId = id;
    }

    @Override
    public void close() throws IOException {
      // The closed flag makes repeat close calls no-ops, so one stream never decrements its entry
      // twice.
      if (!this.closed) {
        logger.debug("Closing input: {}", this.streamId);
        closeCached(this);
        super.close();
      }
      this.closed = true;
    }

    @Override
    public String getId() {
      return this.streamId;
    }

  }

  private class CacheOutputStream extends FilterOutputStream implements Cached {

    private String streamId;
    private boolean closed = false;

    CacheOutputStream(String id, OutputStream os) {
      super(os);
      this.streamId = id;
    }

    @Override
    public void close() throws IOException {
      // Same once-only guard as the input wrapper.
      if (!this.closed) {
        logger.debug("Closing output: {}", this.streamId);
        closeCached(this);
        super.close();
      }
      this.closed = true;
    }

    @Override
    public String getId() {
      return this.streamId;
    }

  }

}
