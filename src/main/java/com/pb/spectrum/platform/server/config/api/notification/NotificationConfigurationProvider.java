package com.pb.spectrum.platform.server.config.api.notification;

/** The mail settings that job notifications are sent with. */
public interface NotificationConfigurationProvider {
}
