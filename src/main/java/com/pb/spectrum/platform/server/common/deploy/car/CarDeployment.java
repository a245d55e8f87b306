package com.pb.spectrum.platform.server.common.deploy.car;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.g1.dcg.server.deploy.AppContextScanner;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.common.deploy.car.aspects.AOPFileGenerator;

import java.net.URL;
import java.util.List;

import org.springframework.context.support.GenericApplicationContext;
import org.springframework.http.client.ClientHttpRequestFactory;

/** One deployed CAR archive: its child application context, filled by deployItems before refresh. */
public abstract class CarDeployment {

    private final CarInfo carInfo;
    private AOPFileGenerator aspectGenerator;
    private List<AppContextScanner> appContextScanners;
    private List<String> beanRegistries;
    private ClassLoaderManager classLoaderManager;
    private List<Installer> installers;
    protected ClientHttpRequestFactory httpClientFactory;

    protected CarDeployment(CarInfo carInfo) {
        this.carInfo = carInfo;
    }

    protected abstract void deployItems(GenericApplicationContext appContext) throws DeploymentException;

    protected abstract void undeployItems(GenericApplicationContext appContext);

    public URL getUrl() {
        return carInfo.getUrl();
    }

    public CarInfo.CarMetadata getCarMetadata() {
        return carInfo.getCarMetadata();
    }

    public GenericApplicationContext getAppContext() {
        throw new UnsupportedOperationException("Not yet: CAR deployment: a module archive dropped in the deploy folder registers its stages, and its removal unregisters them");
    }

    public ModuleInfo getModuleInfo() {
        throw new UnsupportedOperationException("Not yet: CAR deployment: a module archive dropped in the deploy folder registers its stages, and its removal unregisters them");
    }

    protected String getContextName() {
        throw new UnsupportedOperationException("Not yet: CAR deployment: a module archive dropped in the deploy folder registers its stages, and its removal unregisters them");
    }

    public void setAspectGenerator(AOPFileGenerator aspectGenerator) {
        this.aspectGenerator = aspectGenerator;
    }

    public void setAppContextScanners(List<AppContextScanner> appContextScanners) {
        this.appContextScanners = appContextScanners;
    }

    public void setBeanRegistries(List<String> beanRegistries) {
        this.beanRegistries = beanRegistries;
    }

    public void setClassLoaderManager(ClassLoaderManager classLoaderManager) {
        this.classLoaderManager = classLoaderManager;
    }

    public void setInstallers(List<Installer> installers) {
        this.installers = installers;
    }

    public void setHttpClientFactory(ClientHttpRequestFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
    }
}
