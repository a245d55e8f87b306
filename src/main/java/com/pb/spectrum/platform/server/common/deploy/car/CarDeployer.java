package com.pb.spectrum.platform.server.common.deploy.car;

/** The deployer of .car archives; it builds their deployments through the registered factory. */
public interface CarDeployer {

    void registerCarDeploymentFactory(AbstractCarDeploymentFactory factory);
}
