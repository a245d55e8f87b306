/*
 * Builds one RuntimeCarDeployment for each CAR archive it is given and hands each one the runtime
 * services this factory holds. A container fills the fields through the setters. start() then
 * registers the factory with the CarDeployer. createDeployment is the protected hook this class
 * supplies to AbstractCarDeploymentFactory. Each deployment gets its own cache factory and audit
 * logger, both keyed by the CAR's metadata name, plus new file-server helper objects. Every other
 * collaborator is the same instance shared by all deployments built here. createDeployment reads
 * the fields as they stand, so any setter that was never called leaves the deployment holding null
 * for that collaborator.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.license.LicenseFactory;
import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.g1.dcg.server.deploy.AppContextScanner;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.g1.dcg.server.security.web.WebAuthenticationManager;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.query.AuditQuerySearch;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.datamanager.DataManager;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.fileserver.FileBrowser;
import com.pb.spectrum.api.index.IndexClientConfig;
import com.pb.spectrum.api.index.RestClientFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;
import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionConfigurator;
import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.api.remoting.RemoteManagerProxyFactory;
import com.pb.spectrum.api.security.ProductAclManager;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.platform.server.common.audit.core.AuditLogManager;
import com.pb.spectrum.platform.server.common.cache.EntityCacheFactoryManager;
import com.pb.spectrum.platform.server.common.deploy.car.AbstractCarDeploymentFactory;
import com.pb.spectrum.platform.server.common.deploy.car.CARVerifier;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployer;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployment;
import com.pb.spectrum.platform.server.common.deploy.car.CarInfo;
import com.pb.spectrum.platform.server.common.deploy.car.aspects.AOPFileGenerator;
import com.pb.spectrum.platform.server.common.protocols.StreamProtocolHandlerPostProcessor;
import com.pb.spectrum.platform.server.common.scheduling.ProductScheduleManagerFactory;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.PooledMethodInvokerFactory;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentAspect;
import com.pb.spectrum.platform.server.runtime.core.context.ApplicationContextResourceManager;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.fileserver.impl.FileServerMetadataProviderImpl;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.util.List;

/**
 * Holds the shared services and copies references to them into each new deployment. It keeps no
 * per-CAR state of its own between calls.
 */
public class RuntimeCarDeploymentFactory extends AbstractCarDeploymentFactory
{
    /**
     * Used only by start(), to register this factory. It is never passed on to deployments.
     */
    private CarDeployer carDeployer;
    /**
     * Passed unchanged to every deployment. Its setter is the only one that asserts a non-null
     * argument.
     */
    private AOPFileGenerator aspectGenerator;
    private PooledMethodInvokerFactory methodInvokerFactory;
    private StageRuntimeManager stageRuntimeManager;
    private StageConfigurationProvider stageConfigurationProvider;
    private RESTAdapterRuntimeManager adapterRuntimeManager;
    private TypeRuntimeManager typeRuntimeManager;
    private ConversionRuntimeManager conversionRuntimeManager;
    private DataMapFactory dataMapFactory;
    private RemoteComponentAspect remoteComponentAspect;
    private ProductResourceRuntimeManager productResourceRuntimeManager;
    private ProductResourceConfigurationProvider productResourceConfigurationProvider;
    private ProductEventManager productEventManager;
    private ProductSecurityManager productSecurityManager;
    private ProductAclManager productAclManager;
    private ProductServiceManager productServiceManager;
    private ProductScheduleManagerFactory productScheduleManagerFactory;
    private FileBrowser productFileBrowser;
    /**
     * Not handed to deployments directly. createDeployment calls it once per CAR to make a cache
     * factory keyed by that CAR's metadata name.
     */
    private EntityCacheFactoryManager entityCacheFactoryManager;
    private StreamProtocolHandlerPostProcessor protocolPostProcessor;
    private JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager;
    private LicenseFactory licenseFactory;
    private PlatformRuntimeManager platformRuntimeManager;
    /**
     * Used twice per deployment: it is passed as it is, and it is also wrapped in a new
     * FileServerPostProcessor. Both paths reach the same shared manager.
     */
    private FileServerRuntimeManager fileServerRuntimeManager;
    private DataSourceFactory dataSourceFactory;
    /**
     * Never passed directly. Each deployment receives a new FileServerMetadataProviderImpl built
     * around this shared provider.
     */
    private FileServerConfigurationProvider fileServerConfigurationProvider;
    /**
     * Source of the per-CAR audit logger. createDeployment looks up a logger factory by the CAR's
     * metadata name instead of passing this manager on.
     */
    private AuditLogManager auditLogManager;
    private AuditQuerySearch auditQuerySearch;
    private ProductJobExecutor productJobExecutor;
    private DataManager dataManager;
    private ApplicationContextResourceManager applicationContextResourceManager;
    private ObjectMapper jsonObjectMapper;
    private ObjectMapper jsonDataBeanObjectMapper;
    private WebAuthenticationManager webserviceAuthenticationManager;
    private ResourceConnectionProvider resourceConnectionProvider;
    private ResourceConnectionConfigurator resourceConnectionConfigurator;
    private SettingManager settingManager;
    private NotificationDispatcher notificationDispatcher;
    private RemoteManagerProxyFactory remoteManagerProxyFactory;
    private IndexClientConfig indexClientConfig;
    private RestClientFactory restClientFactory;
    /**
     * Plain string entries passed by reference to every deployment. Changing the list's contents
     * after deployments exist is visible to all of them.
     */
    private List<String> beanRegistries;
    private ClassLoaderManager classLoaderManager;
    /**
     * Same list reference is given to each deployment. Replacing it through the setter affects
     * only deployments created afterwards.
     */
    private List<Installer> installers;
    /**
     * Shared by reference like installers. A deployment keeps the list object that was set when it
     * was created.
     */
    private List<AppContextScanner> appContextScanners;

    /**
     * Leaves every field null. All state arrives through the setters before start() is called.
     */
    public RuntimeCarDeploymentFactory() {
    }

    public void setCarDeployer(CarDeployer carDeployer) {
        this.carDeployer = carDeployer;
    }

    public void setProductJobExecutor(ProductJobExecutor productJobExecutor) {
        this.productJobExecutor = productJobExecutor;
    }

    /**
     * The assert runs only when assertions are enabled in the JVM. Without that, a null generator
     * is stored silently and later handed to every deployment.
     */
    public void setAspectGenerator(AOPFileGenerator ag) {
        // With assertions enabled, a null argument throws AssertionError here, before the field is
        // touched.
        assert ag != null;
        this.aspectGenerator = ag;
    }

    public void setMethodInvokerFactory(PooledMethodInvokerFactory methodInvokerFactory) {
        this.methodInvokerFactory = methodInvokerFactory;
    }

    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
        this.stageRuntimeManager = stageRuntimeManager;
    }

    public void setStageConfigurationProvider(StageConfigurationProvider stageConfigurationProvider) {
        this.stageConfigurationProvider = stageConfigurationProvider;
    }

    public void setAdapterRuntimeManager(RESTAdapterRuntimeManager adapterRuntimeManager) {
        this.adapterRuntimeManager = adapterRuntimeManager;
    }

    public void setTypeRuntimeManager(TypeRuntimeManager runtimeManager) {
        this.typeRuntimeManager = runtimeManager;
    }

    public void setConversionRuntimeManager(ConversionRuntimeManager conversionRuntimeManager) {
        this.conversionRuntimeManager = conversionRuntimeManager;
    }

    public void setDataMapFactory(DataMapFactory dataMapFactory) {
        this.dataMapFactory = dataMapFactory;
    }

    public void setRemoteComponentAspect(RemoteComponentAspect aspect) {
        this.remoteComponentAspect = aspect;
    }

    public void setProductResourceRuntimeManager(ProductResourceRuntimeManager productResourceRuntimeManager) {
        this.productResourceRuntimeManager = productResourceRuntimeManager;
    }

    public void setProductEventManager(ProductEventManager eventMgr) {
        this.productEventManager = eventMgr;
    }

    public void setProductSecurityManager(ProductSecurityManager securityMgr) {
        this.productSecurityManager = securityMgr;
    }

    public void setProductAclManager(ProductAclManager aclMgr) {
        this.productAclManager = aclMgr;
    }

    public void setProductServiceManager(ProductServiceManager productServiceManager) {
        this.productServiceManager = productServiceManager;
    }

    public void setProductScheduleManagerFactory(ProductScheduleManagerFactory productScheduleManagerFactory) {
        this.productScheduleManagerFactory = productScheduleManagerFactory;
    }

    public void setProductFileBrowser(FileBrowser fileBrowser) {
        this.productFileBrowser = fileBrowser;
    }

    public void setEntityCacheFactoryManager(EntityCacheFactoryManager entityCacheFactoryManager) {
        this.entityCacheFactoryManager = entityCacheFactoryManager;
    }

    public void setFileServerRuntimeManager(FileServerRuntimeManager mgr) {
        this.fileServerRuntimeManager = mgr;
    }

    public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public void setFileServerConfigurationProvider(FileServerConfigurationProvider provider) {
        this.fileServerConfigurationProvider = provider;
    }

    public void setStreamProtocolHandlerPostProcessor(StreamProtocolHandlerPostProcessor pp) {
        this.protocolPostProcessor = pp;
    }

    public void setJdbcDataSourceRuntimeManager(JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager) {
        this.jdbcDataSourceRuntimeManager = jdbcDataSourceRuntimeManager;
    }

    public void setLicenseFactory(LicenseFactory factory) {
        this.licenseFactory = factory;
    }

    public void setPlatformRuntimeManager(PlatformRuntimeManager mgr) {
        this.platformRuntimeManager = mgr;
    }

    public void setAuditLogManager(AuditLogManager mgr) {
        // Written without "this." but it still assigns the field, because no parameter or local
        // hides the name.
        auditLogManager = mgr;
    }

    public void setAuditQuerySearch(AuditQuerySearch auditQuerySearch) {
        this.auditQuerySearch = auditQuerySearch;
    }

    public void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public void setApplicationContextResourceManager(ApplicationContextResourceManager applicationContextResourceManager) {
        this.applicationContextResourceManager = applicationContextResourceManager;
    }

    public void setJsonObjectMapper(ObjectMapper jsonObjectMapper) {
        this.jsonObjectMapper = jsonObjectMapper;
    }

    public void setJsonDataBeanObjectMapper(ObjectMapper jsonDataBeanObjectMapper) {
        this.jsonDataBeanObjectMapper = jsonDataBeanObjectMapper;
    }

    public void setResourceConnectionProvider(ResourceConnectionProvider resourceConnectionProvider) {
        this.resourceConnectionProvider = resourceConnectionProvider;
    }

    public void setResourceConnectionConfigurator(ResourceConnectionConfigurator resourceConnectionConfigurator) {
        this.resourceConnectionConfigurator = resourceConnectionConfigurator;
    }

    public void setSettingManager(SettingManager settingManager) {
        this.settingManager = settingManager;
    }

    public void setWebserviceAuthenticationManager(WebAuthenticationManager mgr) {
        // Like setAuditLogManager, this assigns the field directly, since the parameter has a
        // different name.
        webserviceAuthenticationManager = mgr;
    }

    public void setNotificationDispatcher(NotificationDispatcher notificationDispatcher) {
        this.notificationDispatcher = notificationDispatcher;
    }

    public void setRemoteManagerProxyFactory(RemoteManagerProxyFactory remoteManagerProxyFactory) {
        this.remoteManagerProxyFactory = remoteManagerProxyFactory;
    }

    public void setAppContextScanners(List<AppContextScanner> appContextScanners) {
        this.appContextScanners = appContextScanners;
    }

    public void setIndexClientConfig(IndexClientConfig clientConfig) {
        this.indexClientConfig = clientConfig;
    }

    public void setRestClientFactory(RestClientFactory restClientFactory) {
        this.restClientFactory = restClientFactory;
    }

    public void setProductResourceConfigurationProvider(ProductResourceConfigurationProvider productResourceConfigurationProvider) {
        this.productResourceConfigurationProvider = productResourceConfigurationProvider;
    }

    public void setClassLoaderManager(ClassLoaderManager classLoaderManager) {
        this.classLoaderManager = classLoaderManager;
    }

    public void setInstallers(List<Installer> installers) {
        this.installers = installers;
    }

    /**
     * Stores the caller's list itself rather than a copy. Later changes to that list reach every
     * deployment created afterwards.
     */
    public void setBeanRegistries(List<String> beanRegistries){
        this.beanRegistries=beanRegistries;
    }
    
    /**
     * Gives this instance to the deployer. Nothing here checks whether the setters have run, so
     * calling start() first exposes a factory whose fields may still be null.
     */
    public void start() {
        // Throws NullPointerException if setCarDeployer was never called, because the field is
        // dereferenced without a check.
        this.carDeployer.registerCarDeploymentFactory(this);
    }

    /**
     * Produces a fully wired deployment for one CAR. It verifies the archive first, then creates
     * the per-CAR resources, then copies every shared reference across through a setter. The new
     * deployment is returned without being started.
     */
    protected CarDeployment createDeployment(CarInfo carInfo) throws DeploymentException {
        // Runs before anything is created for this CAR. If verification throws, the method exits
        // before a cache factory or audit logger has been made for the archive.
        CARVerifier.verify(carInfo.getUrl());
        // The CAR's metadata name is the key for every per-CAR resource. For a CAR whose metadata
        // name is "geo", the cache factory is created for "geo", and the logger comes from logger
        // factory "geo" under logger name "geo".
        String schema = carInfo.getCarMetadata().getName();
        // A fresh call per deployment, so two CARs with different names get separate cache
        // factories. Whether the same name returns a shared one depends on
        // EntityCacheFactoryManager.
        EntityCacheFactory cacheFactory = this.entityCacheFactoryManager.create(schema);
        // Reads the metadata name twice, once to choose the logger factory and once to name the
        // logger. For a given CAR, both values are the same as schema above.
        AuditLogger auditLogger = this.auditLogManager.getLoggerFactory(carInfo.getCarMetadata().getName()).getLogger(carInfo.getCarMetadata().getName());
        // Built from carInfo alone. Everything below is supplied after construction, so the
        // deployment must not need these collaborators inside its constructor.
        RuntimeCarDeployment deployment = new RuntimeCarDeployment(carInfo);
        // The cache factory is set again further down with the same object. Either call alone
        // gives the same end state.
        deployment.setEntityCacheFactory(cacheFactory);
        deployment.setMethodInvokerFactory(this.methodInvokerFactory);
        deployment.setStageRuntimeManager(this.stageRuntimeManager);
        deployment.setStageConfigurationProvider(this.stageConfigurationProvider);
        deployment.setAdapterRuntimeManager(this.adapterRuntimeManager);
        deployment.setTypeRuntimeManager(this.typeRuntimeManager);
        deployment.setConversionRuntimeManager(this.conversionRuntimeManager);
        deployment.setDataMapFactory(this.dataMapFactory);
        // The same generator instance is shared by every deployment. Its setter here asserts
        // non-null only when assertions are enabled.
        deployment.setAspectGenerator(this.aspectGenerator);
        deployment.setRemoteComponentAspect(this.remoteComponentAspect);
        deployment.setProductResourceRuntimeManager(this.productResourceRuntimeManager);
        deployment.setProductEventManager(this.productEventManager);
        deployment.setProductSecurityManager(this.productSecurityManager);
        deployment.setProductAclManager(this.productAclManager);
        deployment.setProductServiceManager(this.productServiceManager);
        deployment.setProductScheduleManagerFactory(this.productScheduleManagerFactory);
        deployment.setEntityCacheFactory(cacheFactory);
        // A new provider per deployment wraps the one shared configuration provider. Deployments
        // therefore do not share provider objects, but they all read the same configuration.
        deployment.setFileServerMetadataProvider(new FileServerMetadataProviderImpl(this.fileServerConfigurationProvider));
        deployment.setFileServerRuntimeManager(this.fileServerRuntimeManager);
        deployment.setDataSourceFactory(this.dataSourceFactory);
        // A new post-processor per deployment, built around the shared file-server runtime manager
        // that was also set two lines above.
        deployment.setFileServerPostProcessor(new FileServerPostProcessor(this.fileServerRuntimeManager));
        deployment.setStreamProtocolHandlerPostProcessor(this.protocolPostProcessor);
        deployment.setJdbcDataSourceRuntimeManager(this.jdbcDataSourceRuntimeManager);
        deployment.setLicenseFactory(this.licenseFactory);
        deployment.setPlatformRuntimeManager(this.platformRuntimeManager);
        // Uses the per-CAR logger built above, not the audit log manager. A deployment therefore
        // writes only under its own CAR name.
        deployment.setAuditLogger(auditLogger);
        deployment.setAuditQuerySearch(this.auditQuerySearch);
        deployment.setProductJobExecutor(this.productJobExecutor);
        deployment.setProductResourceConfigurationProvider(this.productResourceConfigurationProvider);
        deployment.setProductFileBrowser(this.productFileBrowser);
        deployment.setDataManager(this.dataManager);
        deployment.setApplicationContextResourceManager(this.applicationContextResourceManager);
        // Two distinct ObjectMapper fields are passed separately. Swapping their setters would
        // give each deployment the wrong mapper for the role its setter name describes.
        deployment.setJsonObjectMapper(this.jsonObjectMapper);
        deployment.setJsonDataBeanObjectMapper(this.jsonDataBeanObjectMapper);
        deployment.setWebserviceAuthenticationManager(this.webserviceAuthenticationManager);
        deployment.setResourceConnectionProvider(this.resourceConnectionProvider);
        deployment.setResourceConnectionConfigurator(this.resourceConnectionConfigurator);
        deployment.setSettingManager(this.settingManager);
        deployment.setNotificationDispatcher(this.notificationDispatcher);
        deployment.setRemoteManagerProxyFactory(this.remoteManagerProxyFactory);
        deployment.setIndexClientConfig(this.indexClientConfig);
        deployment.setRestClientFactory(this.restClientFactory);
        // The list reference is passed as it is. The deployment and this factory then hold the
        // same list object.
        deployment.setAppContextScanners(this.appContextScanners);
        // Same reference sharing as the scanners: entries added to the list later show up in this
        // deployment.
        deployment.setBeanRegistries(this.beanRegistries);
        deployment.setClassLoaderManager(this.classLoaderManager);
        // httpClientFactory is not declared in this class, so it comes from the superclass
        // hierarchy. It is whatever that inherited field holds when this method runs.
        deployment.setHttpClientFactory(httpClientFactory);
        // Like the fields above, installers is read as an instance field. Writing it without
        // "this." makes no difference here.
        deployment.setInstallers(installers);
        // Returns the new deployment to the caller in AbstractCarDeploymentFactory. This factory
        // keeps no reference to it.
        return deployment;
    }
}
