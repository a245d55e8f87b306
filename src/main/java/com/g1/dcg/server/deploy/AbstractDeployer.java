/*
 * Declares no members of its own, so accepts, deploy and undeploy are left to subclasses.
 */
package com.g1.dcg.server.deploy;

public abstract class AbstractDeployer implements Deployer {
}
