/*
 * A product's name and display name, plus a list of module registrations that grows as addModule
 * is called; registerResourceManager stores each listed module under "product/module".
 */
package com.pb.spectrum.platform.server.config.api.resource;

import java.util.ArrayList;
import java.util.List;

/** A product and the modules whose resource managers it has registered. */
public class ProductRegistration {

    private final String name;
    private final String displayName;
    private final List<ModuleRegistration> modules = new ArrayList<>();

    public ProductRegistration(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public List<ModuleRegistration> getModules() {
        // Returns the live list rather than a copy, so adding to it has the same effect as
        // addModule.
        return modules;
    }

    public void addModule(ModuleRegistration module) {
        modules.add(module);
    }
}
