package com.pb.spectrum.platform.server.config.api.notification;

/** The mail settings that job notifications are sent with. */
public interface NotificationConfigurationProvider {
    String getSmtpHost();

    int getSmtpPort();

    /** The sender address of the notifications. */
    String getFromAddress();
}
