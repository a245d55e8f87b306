/*
 * Checked failure of deploying or undeploying a scanned entry, with a message or a cause.
 */
package com.g1.dcg.server.deploy;

public class DeploymentException extends Exception {

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(Throwable cause) {
        super(cause);
    }
}
