package com.pb.spectrum.api.notifications.impl;

import com.pb.spectrum.api.notifications.NotificationDispatcher;

/** The notification dispatcher offered to CAR beans as {@code Platform.NotificationDispatcher}. */
public class NotificationDispatcherImpl implements NotificationDispatcher {
}
