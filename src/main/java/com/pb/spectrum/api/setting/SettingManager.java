package com.pb.spectrum.api.setting;

/**
 * Setting manager offered to CAR beans as {@code Platform.SettingManager}.
 */
public interface SettingManager {
}
