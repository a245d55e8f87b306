/*
 * Holds a component's name, version and labelled attributes, plus the version infos of its parts,
 * so nested infos form a tree built up through the add methods.
 */
package com.g1.dcg.component;

import java.util.ArrayList;
import java.util.List;

/**
 * Version of a named component: its version, labelled attributes and the infos of its parts.
 */
public class VersionInfo {

    private String name;
    private String version;
    /**
     * The getters hand out these live lists, so a caller that adds to them changes this info
     * directly.
     */
    private final List<VersionAttribute> attributes = new ArrayList<>();
    private final List<VersionInfo> versionInfos = new ArrayList<>();

    public VersionInfo() {
    }

    public VersionInfo(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<VersionAttribute> getAttributes() {
        return attributes;
    }

    public void addAttribute(String label, String value) {
        attributes.add(new VersionAttribute(label, value));
    }

    public List<VersionInfo> getVersionInfos() {
        return versionInfos;
    }

    public void addVersionInfo(VersionInfo info) {
        versionInfos.add(info);
    }
}
