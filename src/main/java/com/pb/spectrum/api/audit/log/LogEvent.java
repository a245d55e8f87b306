package com.pb.spectrum.api.audit.log;

import java.util.ArrayList;
import java.util.List;

/**
 * One audit entry: what happened (event) to which object (id and type), with optional tags.
 */
public class LogEvent {
    private final String objectId;
    private final String objectType;
    private final String event;
    private final List<String> tags = new ArrayList<>();

    public LogEvent(String objectId, String objectType, String event) {
        this.objectId = objectId;
        this.objectType = objectType;
        this.event = event;
    }

    public void tag(String tag) {
        tags.add(tag);
    }

    @Override
    public String toString() {
        return event + " " + objectType + " " + objectId + (tags.isEmpty() ? "" : " " + tags);
    }
}
