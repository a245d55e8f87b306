package com.g1.dcg.server.deploy;

import java.net.URL;

/**
 * Deploys the files or folders of a scanned directory that it accepts.
 */
public interface Deployer {

    boolean accepts(URL url);

    void deploy(URL url) throws DeploymentException;

    void undeploy(URL url) throws DeploymentException;
}
