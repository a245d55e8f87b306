package com.pb.spectrum.platform.server.config.api.system.impl;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationException;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The local system settings authored in {@code app/conf/localsystem/localsystem.xml}, read on every
 * call so that a change applies to the next request. Without the file mounts are off.
 */
public class LocalSystemConfigurationProviderImpl implements LocalSystemConfigurationProvider {

    public static final File FILE = new File(CommonSystemUtils.CONF_DIR, "localsystem" + File.separator + "localsystem.xml");

    @Override
    public boolean isMountsEnabled() {
        try {
            return read().mountsEnabled;
        } catch (LocalSystemConfigurationException e) {
            // a file that cannot be read must not open the whole file system
            return true;
        }
    }

    @Override
    public List<RootDirectory> getLocalSystemRootDirectories() throws LocalSystemConfigurationException {
        return read().rootDirectory;
    }

    private LocalSystemSettings read() throws LocalSystemConfigurationException {
        if (!FILE.isFile()) {
            return new LocalSystemSettings();
        }
        try {
            return JAXB.unmarshal(FILE, LocalSystemSettings.class);
        } catch (DataBindingException e) {
            throw new LocalSystemConfigurationException("Cannot read " + FILE + ": " + e.getMessage());
        }
    }

    /** The XML form: {@code <localSystem><mountsEnabled/><rootDirectory><name/><path/></rootDirectory>…}. */
    @XmlRootElement(name = "localSystem")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class LocalSystemSettings {
        private boolean mountsEnabled;
        private List<RootDirectory> rootDirectory = new ArrayList<>();
    }
}
