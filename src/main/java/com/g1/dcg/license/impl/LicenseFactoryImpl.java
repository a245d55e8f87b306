package com.g1.dcg.license.impl;

import com.g1.dcg.license.LicenseFactory;

/** The server's licence source, offered to CAR beans; it holds no licence. */
public class LicenseFactoryImpl implements LicenseFactory {
}
