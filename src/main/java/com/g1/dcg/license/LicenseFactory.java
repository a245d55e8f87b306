package com.g1.dcg.license;

/**
 * Source of product licences; handed to deployed modules.
 */
public interface LicenseFactory {
}
