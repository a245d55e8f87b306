package com.pb.spectrum.api.setting.impl;

import com.pb.spectrum.api.setting.SettingManager;

/** The setting manager offered to CAR beans as {@code Platform.SettingManager}. */
public class SettingManagerImpl implements SettingManager {
}
