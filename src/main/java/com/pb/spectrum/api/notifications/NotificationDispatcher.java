package com.pb.spectrum.api.notifications;

/**
 * Notification dispatcher offered to CAR beans as {@code Platform.NotificationDispatcher}.
 */
public interface NotificationDispatcher {
}
