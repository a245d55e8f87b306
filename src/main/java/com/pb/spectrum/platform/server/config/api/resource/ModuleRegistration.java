/*
 * Immutable record of a module's name, display name and singleton flag; the in-memory provider
 * stores it under its product's name plus this name.
 */
package com.pb.spectrum.platform.server.config.api.resource;

/** A module's resource manager as registered with its product. */
public class ModuleRegistration {

    private final String name;
    private final String displayName;
    private final boolean singleton;

    public ModuleRegistration(String name, String displayName, boolean singleton) {
        this.name = name;
        this.displayName = displayName;
        this.singleton = singleton;
    }

    public String getName() {
        return name;
    }
}
