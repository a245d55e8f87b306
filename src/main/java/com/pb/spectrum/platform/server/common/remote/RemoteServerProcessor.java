/*
 * Callbacks for changes to the set of configured remote servers; each may fail with
 * SpectrumException.
 */
package com.pb.spectrum.platform.server.common.remote;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

/** Told of each remote server added, updated or removed. */
public interface RemoteServerProcessor {

    void processAddEntry(RemoteServerEntry entry) throws SpectrumException;

    /**
     * Receives both the entry being replaced and its replacement.
     */
    void processUpdateEntry(RemoteServerEntry currentEntry, RemoteServerEntry newEntry) throws SpectrumException;

    void processRemoveEntry(RemoteServerEntry entry) throws SpectrumException;
}
