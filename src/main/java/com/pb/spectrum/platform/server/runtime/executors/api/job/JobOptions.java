package com.pb.spectrum.platform.server.runtime.executors.api.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Options of one job run: dataflow options, stream locations per stage label, notification addresses. */
public class JobOptions {
    private final Map<String, String> dataflowOptions = new HashMap<>();
    private final Map<String, StreamLocation> locations = new HashMap<>();
    private final List<String> notificationAddresses = new ArrayList<>();

    public Map<String, String> getDataflowOptions() {
        return dataflowOptions;
    }

    public Set<String> getLocationNames() {
        return locations.keySet();
    }

    public StreamLocation getLocation(String stageLabel) {
        return locations.get(stageLabel);
    }

    /** Overrides the stream location of the stage with this label for the run. */
    public void setLocation(String stageLabel, StreamLocation location) {
        locations.put(stageLabel, location);
    }

    public List<String> getNotificationAddresses() {
        return notificationAddresses;
    }
}
