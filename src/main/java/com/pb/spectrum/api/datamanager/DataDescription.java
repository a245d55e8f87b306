package com.pb.spectrum.api.datamanager;

/**
 * Description of an imported product data set: its id (the folder it is stored in) and its name.
 */
public class DataDescription {

    private final String id;
    private final String name;

    public DataDescription(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
