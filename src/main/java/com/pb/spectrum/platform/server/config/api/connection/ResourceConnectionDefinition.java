package com.pb.spectrum.platform.server.config.api.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

import java.util.ArrayList;
import java.util.List;

/** A named resource connection of one type, with its option values. */
public class ResourceConnectionDefinition {

    private String name;
    private ResourceConnectionType resourceConnectionType;
    private List<OptionValue> options = new ArrayList<>();

    public String getName() {
        return name;
    }

    public ResourceConnectionType getResourceConnectionType() {
        return resourceConnectionType;
    }

    public List<OptionValue> getOptions() {
        return options;
    }

    /** One option of a definition. */
    public static class OptionValue {

        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
