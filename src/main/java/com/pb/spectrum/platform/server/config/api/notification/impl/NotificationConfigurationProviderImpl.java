/*
 * Holds the SMTP host, port and sender address used for notifications, set through its setters.
 */
package com.pb.spectrum.platform.server.config.api.notification.impl;

import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;

/** The mail settings of this server, set by the start. */
public class NotificationConfigurationProviderImpl implements NotificationConfigurationProvider {
    private String smtpHost;
    /**
     * Stays 0 until setSmtpPort is called.
     */
    private int smtpPort;
    private String fromAddress;

    @Override
    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    @Override
    public int getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    @Override
    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }
}
