/*
 * Checked error that listing imported report templates may throw.
 */
package com.pb.spectrum.platform.server.config.api.report;

public class ReportConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;
}
