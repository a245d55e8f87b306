package com.pb.spectrum.platform.server.common.deploy.car.impl;

import com.pb.spectrum.platform.server.common.deploy.car.AbstractCarDeploymentFactory;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployer;

/** Deploys .car archives through the registered deployment factory. */
public class CarDeployerImpl implements CarDeployer {

    private AbstractCarDeploymentFactory factory;

    @Override
    public void registerCarDeploymentFactory(AbstractCarDeploymentFactory factory) {
        this.factory = factory;
    }
}
