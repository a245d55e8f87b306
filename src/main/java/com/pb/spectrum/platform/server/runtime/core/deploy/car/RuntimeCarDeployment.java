/*
 * Builds and fills the runtime Spring application context for one deployed CAR archive.
 * Collaborators are handed in through the setters, and deployItems then drives the sequence. It
 * reads the archive into a RuntimeCARFile, adds bean post processors and registers platform
 * services as named singletons in updateAppContext, and finally adds stage and settings bean
 * definitions in deployStages. The RuntimeCARFile built in deployItems is state shared by
 * updateAppContext, deployStages, the specification getters and undeployItems, so none of them
 * work before deployItems has run. Undeployment removes the schedule manager that deployment
 * created under the product name.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.license.LicenseFactory;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.security.web.WebAuthenticationManager;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.DataSourceFactory;
import com.g1.dcg.stage.Disposable;
import com.g1.dcg.stage.Initializable;
import com.g1.dcg.stage.UnsecureDataSourceFactory;
import com.g1.dcg.stage.type.ConversionManager;
import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.g1.dcg.stage.type.TypeManager;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.query.AuditQuerySearch;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.datamanager.DataManager;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.fileserver.FileBrowser;
import com.pb.spectrum.api.fileserver.FileServerMetadataProvider;
import com.pb.spectrum.api.fileserver.URLPreprocessor;
import com.pb.spectrum.api.index.IndexClientConfig;
import com.pb.spectrum.api.index.RestClientFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionConfigurator;
import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.api.remoting.RemoteManagerProxyFactory;
import com.pb.spectrum.api.scheduling.ProductScheduleManager;
import com.pb.spectrum.api.security.ProductAclManager;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployment;
import com.pb.spectrum.platform.server.common.deploy.car.CarInfo;
import com.pb.spectrum.platform.server.common.deploy.car.component.DeployedStageSpecification;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.protocols.StreamProtocolHandlerPostProcessor;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.common.scheduling.ProductScheduleManagerFactory;
import com.pb.spectrum.platform.server.config.api.connection.metadata.ResourceConnectionMetadata;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.PooledMethodInvokerFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;
import com.pb.spectrum.platform.server.runtime.core.component.remote.DeployedRemoteComponentPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentAspect;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ApplicationContextResourceManagerFactory;
import com.pb.spectrum.platform.server.runtime.core.context.ApplicationContextResourceManager;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl.UnsecureDataSourceFactoryImpl;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.activity.ActivityFactoryPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.component.RemoteComponentManagerPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.converter.TypeConverterFactoryPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.jdbc.DeployedDriverPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.security.WebserviceAuthenticationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.type.ComplexTypesRuntimePostProcessor;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.fileserver.impl.FileServerMetadataProviderImpl;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.ActivitySpecification;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

public class RuntimeCarDeployment extends CarDeployment {
    /**
     * Class-level logger shared by deployment and undeployment messages.
     */
    private static final Logger logger = LoggerFactory.getLogger(RuntimeCarDeployment.class);
    /**
     * Suffix appended to the parent's context name, so a parent name of "X" becomes "XRuntime" for
     * this runtime context.
     */
    private static final String RUNTIME_CONTEXT = "Runtime";

    /**
     * Created eagerly because the same instance is both added to the bean factory in
     * updateAppContext and read by getActivitySpecifications, so the specifications it returns are
     * whatever it collected while the context processed its beans.
     */
    private ActivityFactoryPostProcessor activityPostProcessor = new ActivityFactoryPostProcessor();
    private StreamProtocolHandlerPostProcessor protocolPostProcessor;
    private FileServerPostProcessor fileServerPostProcessor;
    private JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager;
    private MethodInvokerFactory methodInvokerFactory;
    private StageRuntimeManager stageRuntimeManager;
    private StageConfigurationProvider stageConfigurationProvider;
    private RESTAdapterRuntimeManager adapterRuntimeManager;
    private TypeRuntimeManager typeRuntimeManager;
    private ConversionRuntimeManager conversionRuntimeManager;
    private DataMapFactory dataMapFactory;
    private RemoteComponentAspect remoteComponentAspect;
    /**
     * Stays null until deployItems runs; the getters and undeployItems dereference it, so calling
     * them earlier fails with a NullPointerException.
     */
    private RuntimeCARFile runtimeCarFile;
    private ProductResourceRuntimeManager productResourceRuntimeManager;
    private ProductResourceConfigurationProvider productResourceConfigurationProvider;
    private ProductEventManager productEventManager;
    private ProductSecurityManager productSecurityManager;
    private ProductAclManager productAclManager;
    private ProductServiceManager productServiceManager;
    private ProductScheduleManagerFactory productScheduleManagerFactory;
    private FileBrowser productFileBrowser;
    private EntityCacheFactory entityCacheFactory;
    private LicenseFactory licenseFactory;
    private PlatformRuntimeManager platformRuntimeManager;
    private FileServerMetadataProvider fileServerMetadataProvider;
    private FileServerRuntimeManager fileServerRuntimeManager;
    private DataSourceFactory dataSourceFactory;
    /**
     * Never set directly; setDataSourceFactory derives it by wrapping the factory passed there, so
     * both fields always change together.
     */
    private UnsecureDataSourceFactory unsecureDataSourceFactory;
    private AuditLogger auditLogger;
    private AuditQuerySearch auditQuerySearch;
    private ProductJobExecutor productJobExecutor;
    private DataManager dataManager;
    private ApplicationContextResourceManager applicationContextResourceManager;
    private ObjectMapper jsonObjectMapper;
    private ObjectMapper jsonDataBeanObjectMapper;
    private ResourceConnectionProvider resourceConnectionProvider;
    private ResourceConnectionConfigurator resourceConnectionConfigurator;
    private SettingManager settingManager;
    private NotificationDispatcher notificationDispatcher;
    private RemoteManagerProxyFactory remoteManagerProxyFactory;
    private IndexClientConfig indexClientConfig;
    private RestClientFactory restClientFactory;
    private WebAuthenticationManager webserviceAuthenticationManager;

    /**
     * Package-private, so only code in this package creates deployments; the car info goes
     * unchanged to CarDeployment.
     */
    RuntimeCarDeployment(CarInfo carInfo) {
        super(carInfo);
    }

    void setProductJobExecutor(ProductJobExecutor productJobExecutor) {
        this.productJobExecutor = productJobExecutor;
    }

    /**
     * Accepts only the pooled factory type but stores it under the general MethodInvokerFactory
     * type, which is what is later registered as "CAR.MethodInvokerFactory".
     */
    void setMethodInvokerFactory(PooledMethodInvokerFactory methodInvokerFactory) {
        this.methodInvokerFactory = methodInvokerFactory;
    }

    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
        this.stageRuntimeManager = stageRuntimeManager;
    }

    void setStageConfigurationProvider(StageConfigurationProvider stageConfigurationProvider) {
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

    void setRemoteComponentAspect(RemoteComponentAspect remoteComponentAspect) {
        this.remoteComponentAspect = remoteComponentAspect;
    }

    void setProductResourceRuntimeManager(ProductResourceRuntimeManager productResourceRuntimeManager) {
        this.productResourceRuntimeManager = productResourceRuntimeManager;
    }

    void setProductEventManager(ProductEventManager eventManager) {
        this.productEventManager = eventManager;
    }

    void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    void setProductAclManager(ProductAclManager productAclManager) {
        this.productAclManager = productAclManager;
    }

    void setProductServiceManager(ProductServiceManager mgr) {
        this.productServiceManager = mgr;
    }

    void setProductScheduleManagerFactory(ProductScheduleManagerFactory productScheduleManagerFactory) {
        this.productScheduleManagerFactory = productScheduleManagerFactory;
    }

    void setProductFileBrowser(FileBrowser fileBrowser) {
        this.productFileBrowser = fileBrowser;
    }

    void setEntityCacheFactory(EntityCacheFactory entityCacheFactory) {
        this.entityCacheFactory = entityCacheFactory;
    }

    /**
     * Takes the concrete provider implementation, although only the FileServerMetadataProvider
     * interface is kept and later registered.
     */
    void setFileServerMetadataProvider(FileServerMetadataProviderImpl provider) {
        this.fileServerMetadataProvider = provider;
    }

    public void setFileServerRuntimeManager(FileServerRuntimeManager fileServerRuntimeManager) {
        this.fileServerRuntimeManager = fileServerRuntimeManager;
    }

    /**
     * Setting the data source factory also builds the UnsecureDataSourceFactoryImpl around that
     * same factory. Spring rejects null singleton objects, so this setter, like every setter whose
     * field updateAppContext registers, must be called before deployment.
     */
    void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        this.unsecureDataSourceFactory = new UnsecureDataSourceFactoryImpl(dataSourceFactory);
    }

    void setFileServerPostProcessor(FileServerPostProcessor pp) {
        this.fileServerPostProcessor = pp;
    }

    public void setJdbcDataSourceRuntimeManager(JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager) {
        this.jdbcDataSourceRuntimeManager = jdbcDataSourceRuntimeManager;
    }

    void setStreamProtocolHandlerPostProcessor(StreamProtocolHandlerPostProcessor pp) {
        this.protocolPostProcessor = pp;
    }

    void setLicenseFactory(LicenseFactory factory) {
        this.licenseFactory = factory;
    }

    public void setPlatformRuntimeManager(PlatformRuntimeManager mgr) {
        this.platformRuntimeManager = mgr;
    }

    void setAuditLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    void setAuditQuerySearch(AuditQuerySearch auditQuerySearch) {
        this.auditQuerySearch = auditQuerySearch;
    }

    void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    void setApplicationContextResourceManager(ApplicationContextResourceManager applicationContextResourceManager) {
        this.applicationContextResourceManager = applicationContextResourceManager;
    }

    void setJsonObjectMapper(ObjectMapper jsonObjectMapper) {
        this.jsonObjectMapper = jsonObjectMapper;
    }

    void setJsonDataBeanObjectMapper(ObjectMapper jsonDataBeanObjectMapper) {
        this.jsonDataBeanObjectMapper = jsonDataBeanObjectMapper;
    }

    void setWebserviceAuthenticationManager(WebAuthenticationManager mgr) {
        webserviceAuthenticationManager = mgr;
    }

    void setResourceConnectionProvider(ResourceConnectionProvider resourceConnectionProvider) {
        this.resourceConnectionProvider = resourceConnectionProvider;
    }

    void setResourceConnectionConfigurator(ResourceConnectionConfigurator resourceConnectionConfigurator) {
        this.resourceConnectionConfigurator = resourceConnectionConfigurator;
    }

    void setSettingManager(SettingManager settingManager) {
        this.settingManager = settingManager;
    }

    void setNotificationDispatcher(NotificationDispatcher notificationDispatcher) {
        this.notificationDispatcher = notificationDispatcher;
    }

    void setRemoteManagerProxyFactory(RemoteManagerProxyFactory remoteManagerProxyFactory) {
        this.remoteManagerProxyFactory = remoteManagerProxyFactory;
    }

    void setIndexClientConfig(IndexClientConfig clientConfig) {
    	indexClientConfig = clientConfig;
    }

    void setRestClientFactory(RestClientFactory restClientFactory) {
		this.restClientFactory = restClientFactory;
	}

	void setProductResourceConfigurationProvider(ProductResourceConfigurationProvider productResourceConfigurationProvider) {
        this.productResourceConfigurationProvider = productResourceConfigurationProvider;
    }

    @Override
    protected String getContextName() {
        // Keeps the parent's naming and only adds the runtime suffix, so runtime contexts are told
        // apart from other contexts of the same car by name.
        return super.getContextName() + RUNTIME_CONTEXT;
    }

    /**
     * Registers the runtime bean post processors and platform services in the car application context and deploys
     * the stage bean definitions.
     *
     * @param appContext the car application context
     * @throws DeploymentException if the context could not be updated or a stage could not be deployed
     */
    protected void deployItems(GenericApplicationContext appContext) throws DeploymentException {
        // Deployment of the runtime registry for the car starts here; the display name identifies
        // the context in the log.
        logger.debug("Deploying runtime bean registry: {}", appContext.getDisplayName());
        // The archive is parsed before the context is touched because updateAppContext and
        // deployStages both read the product name, data schema and stage specifications from it;
        // it uses the context's class loader and the injected JSON mapper.
        runtimeCarFile = new RuntimeCARFile(getCarMetadata(), getUrl(), appContext.getClassLoader(), jsonObjectMapper);

        // Registration of services and post processors comes before the stage definitions so the
        // processors are in place when those beans are later created. Any failure, including a
        // ClassNotFoundException for a stage or settings class, is wrapped in a
        // DeploymentException.
        try {
            updateAppContext(appContext);
            deployStages(appContext);
        } catch (Exception e) {
            throw new DeploymentException(e);
        }
    }

    protected void undeployItems(GenericApplicationContext appContext) {
        // Undeployment of the runtime registry for the car is logged at info level.
        logger.info("Undeploying runtime bean registry: {}", appContext.getDisplayName());
        // Removes the schedule manager that updateAppContext created with the same product name,
        // so a redeploy of the product can create a new one.
        productScheduleManagerFactory.remove(runtimeCarFile.getName());
    }

    public ClassLoader getClassLoader() {
        // Returns the car context's class loader; updateAppContext passes it to the JDBC driver
        // post processor.
        return getAppContext().getClassLoader();
    }

    public Collection<ActivitySpecification> getActivitySpecifications() {
        // Delegates to the activity post processor, so the result reflects only the activity beans
        // processed so far.
        return activityPostProcessor.getActivitySpecifications();
    }

    public Collection<ReportTemplateSpecification> getReportTemplateSpecifications() {
        // Report templates come straight from the archive parsed in deployItems.
        return runtimeCarFile.getReportTemplates();
    }

    public Collection<DeployedStageSpecification> getStageSpecifications() {
        // Same stage specifications that deployStages turns into bean definitions.
        return runtimeCarFile.getStageSpecs();
    }

    public ResourceConnectionMetadata getResourceConnectionMetadata() {
        return runtimeCarFile.getResourceConnectionMetadata();
    }

    public Collection<URL> getMonitors() {
    	// Only the URLs are exposed; the keys of the monitor map are dropped.
    	return runtimeCarFile.getMonitorMap().values();
    }

    public DataSchema getDataSchema() {
        return runtimeCarFile.getDataSchema();
    }

    private void updateAppContext(GenericApplicationContext appContext) {
        // Captured once so the remote component, complex type and resource manager helpers all
        // load classes through the car's own loader.
        ClassLoader carClassLoader = appContext.getClassLoader();

        // Registered under a plain name first so beans of this car can refer to the remote
        // component aspect as "remoteComponentAspect".
        appContext.getBeanFactory().registerSingleton("remoteComponentAspect", remoteComponentAspect);

        // add the BeanPostProcessor used to register remote components
        RemoteComponentManagerPostProcessor rbmpp = new RemoteComponentManagerPostProcessor();
        // The remote component processor gets the car class loader, this context as parent, the
        // resource and security managers and the product name; the name comes from runtimeCarFile,
        // which is why deployItems builds that file first.
        rbmpp.setClassLoader(carClassLoader);
        rbmpp.setParentApplicationContext(appContext);
        rbmpp.setProductResourceRuntimeManager(productResourceRuntimeManager);
        rbmpp.setProductSecurityManager(productSecurityManager);
        rbmpp.setProductResourceConfigurationProvider(productResourceConfigurationProvider);
        rbmpp.setProduct(runtimeCarFile.getName());
        // Post processors added with addBeanPostProcessor run in the order they are added, and
        // only on beans created after they are added.
        appContext.getBeanFactory().addBeanPostProcessor(rbmpp);

        // add the BeanPostProcessor used to register resources implemented as spring components
        appContext.getBeanFactory().addBeanPostProcessor(
            new DeployedRemoteComponentPostProcessor(getCarMetadata().getName(), appContext,
                productResourceRuntimeManager, productResourceConfigurationProvider, 1, new VMInfo()));

        // add the BeanPostProcessor used to register file server files
        appContext.getBeanFactory().addBeanPostProcessor(fileServerPostProcessor);

        // add the BeanPostProcessor used to register stream protocol handlers
        appContext.getBeanFactory().addBeanPostProcessor(protocolPostProcessor);

        // add the BeanPostProcessor used to register JDBC drivers
        appContext.getBeanFactory().addBeanPostProcessor(new DeployedDriverPostProcessor(getClassLoader(), jdbcDataSourceRuntimeManager, getModuleInfo()));

        // add the BeanPostProcessor used to override security for webservice
        appContext.getBeanFactory().addBeanPostProcessor(new WebserviceAuthenticationPostProcessor(webserviceAuthenticationManager));

        // add the BeanPostProcessor used to register any defined process activities
        appContext.getBeanFactory().addBeanPostProcessor(activityPostProcessor);

        // add the BeanPostProcessor used to register complex types
        ComplexTypesRuntimePostProcessor ctpp = new ComplexTypesRuntimePostProcessor(typeRuntimeManager, carClassLoader);
        // Complex types declared by beans of this car are registered through the type runtime
        // manager, using the car class loader.
        appContext.getBeanFactory().addBeanPostProcessor(ctpp);

        // add BeanPostProcessor responsible for updating the TypeConverterFactory
        TypeConverterFactoryPostProcessor typeConverterFactoryPostProcessor = new TypeConverterFactoryPostProcessor(conversionRuntimeManager);
        // Feeds converters found among this car's beans into the conversion runtime manager that
        // also backs the "Platform.TypeConverterFactory" facade below.
        appContext.getBeanFactory().addBeanPostProcessor(typeConverterFactoryPostProcessor);

        // add BeanPostProcessor for resource manager factories
        appContext.getBeanFactory().addBeanPostProcessor(new ResourceManagerFactoryBeanPostProcessor(appContext));

        // add BeanPostProcessor used to register webservice adapter annotations with the adapterRuntimeManager
        WebServiceAdaptersAnnotationPostProcessor adaptersAnnotationPostProcessor = new WebServiceAdaptersAnnotationPostProcessor();
        // Web service adapter annotations found on beans are reported to the adapter runtime
        // manager.
        adaptersAnnotationPostProcessor.setAdapterRuntimeManager(adapterRuntimeManager);
        appContext.getBeanFactory().addBeanPostProcessor(adaptersAnnotationPostProcessor);
        
        // add BeanPostProcessor used to register the Stage components with the stageRuntimeManager
        StageRegistrationSupport stageRegSupport = new StageRegistrationSupport(
                "",
                getCarMetadata().getProductGroup(),
                runtimeCarFile.getDataSchema(),
                getCarMetadata().getName(),
                stageRuntimeManager,
                stageConfigurationProvider); 
        // Stage registration receives the product group, data schema, car name, stage runtime
        // manager and configuration provider through the support object, and the processor uses it
        // when stage beans are processed.
        StageRuntimeAnnotationPostProcessor stageRuntimeAnnotationPostProcessor = new StageRuntimeAnnotationPostProcessor();
        stageRuntimeAnnotationPostProcessor.setStageRegistrationSupport(stageRegSupport);
        appContext.getBeanFactory().addBeanPostProcessor(stageRuntimeAnnotationPostProcessor);

        // add a ResourceManagerFactory for the resources of the application context
        ApplicationContextResourceManagerFactory resourceManagerFactory = new ApplicationContextResourceManagerFactory();
        // The resource manager factory gets the same stage, adapter, security and resource
        // collaborators as the processors above, plus product name, product group and this context
        // as parent.
        resourceManagerFactory.setClassLoader(carClassLoader);
        resourceManagerFactory.setStageRuntimeManager(stageRuntimeManager);
        resourceManagerFactory.setStageConfigurationProvider(stageConfigurationProvider);
        resourceManagerFactory.setAdapterRuntimeManager(adapterRuntimeManager);
        resourceManagerFactory.setProductSecurityManager(productSecurityManager);
        resourceManagerFactory.setProductResourceRuntimeManager(productResourceRuntimeManager);
        resourceManagerFactory.setProductResourceConfigurationProvider(productResourceConfigurationProvider);
        resourceManagerFactory.setProduct(runtimeCarFile.getName());
        resourceManagerFactory.setProductGroup(getCarMetadata().getProductGroup());
        resourceManagerFactory.setParentApplicationContext(appContext);
        // Resource manager factories use leading-underscore names, apart from the "Platform."
        // services that stages can depend on.
        appContext.getBeanFactory().registerSingleton("_resourceManagerFactory", resourceManagerFactory);
        
        // context resource manager
        appContext.getBeanFactory().registerSingleton("_contextResourceManagerFactory", applicationContextResourceManager);
        
        // invocation service manager for invoking methods at runtime
        appContext.getBeanFactory().registerSingleton("CAR.MethodInvokerFactory", methodInvokerFactory);

        // add the services available to car stages and activities
        appContext.getBeanFactory().registerSingleton("Platform.ProductEventManager", productEventManager);
        // Services under "Platform." names are what stage dependency references resolve to,
        // because createPropertyValues turns each declared dependency into a reference by bean
        // name.
        appContext.getBeanFactory().registerSingleton("Platform.ProductSecurityManager", productSecurityManager);
        appContext.getBeanFactory().registerSingleton("Platform.ProductAclManager", productAclManager);
        appContext.getBeanFactory().registerSingleton("Platform.ProductServiceManager", productServiceManager);
        appContext.getBeanFactory().registerSingleton("Platform.LicenseFactory", licenseFactory);
        appContext.getBeanFactory().registerSingleton("Platform.PlatformInfo", platformRuntimeManager);
        appContext.getBeanFactory().registerSingleton("Platform.FileServerMetadataProvider", fileServerMetadataProvider);
        
        // register ProductScheduleManager (one per application context)
        ProductScheduleManager productScheduleManager = productScheduleManagerFactory.create(runtimeCarFile.getName(), appContext);
        appContext.getBeanFactory().registerSingleton("Platform.ProductScheduleManager", productScheduleManager);
        appContext.getBeanFactory().registerSingleton("Platform.FileBrowser", productFileBrowser);
        appContext.getBeanFactory().registerSingleton("Platform.DataManager", dataManager);
        
        // audit log service
        appContext.getBeanFactory().registerSingleton("Platform.AuditLogger", auditLogger);
        
        // audit query service
        appContext.getBeanFactory().registerSingleton("Platform.AuditQueryService", auditQuerySearch);

        // type facade
        appContext.getBeanFactory().registerSingleton("Platform.TypeManager", new TypeManager() {
			// The anonymous TypeManager passes each call straight to typeRuntimeManager, so stages
			// see only these three type lookups and not the runtime manager itself.
			@Override
			public Class getTypeClass(String typeName) throws TypeConverterException {
				return typeRuntimeManager.getTypeClass(typeName);
			}
			
			public String getTypeName(Class typeClass) throws TypeConverterException {
				return typeRuntimeManager.getTypeName(typeClass);
			}
			
			public String getDefaultPattern(String typeName) throws TypeConverterException {
				return typeRuntimeManager.getDefaultPattern(typeName);
			}
		});

        // type converter factory
        appContext.getBeanFactory().registerSingleton("Platform.TypeConverterFactory", new TypeConverterFactory() {

			// Each TypeConverterFactory method forwards its arguments unchanged to the conversion
			// runtime manager, including the failure action, locale, default value and options of
			// the long form.
			public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass) throws TypeConverterException {
				return conversionRuntimeManager.create(fromTypeClass, toTypeClass);
			}

			@Override
			public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass,
					FailedTransformationAction action, Locale locale, String defaultValue,
					Map<String, Serializable> options) throws TypeConverterException {
				return conversionRuntimeManager.create(fromTypeClass, toTypeClass, action, locale, defaultValue, options);
			}

			@Override
			public boolean canConvert(Class fromClass, Class toClass) throws TypeConverterException {
				return conversionRuntimeManager.canConvert(fromClass, toClass);
			}
		});
        
        // data map factory
        appContext.getBeanFactory().registerSingleton("Platform.DataMapFactory", dataMapFactory);

        // conversion manager
        appContext.getBeanFactory().registerSingleton("Platform.ConversionManager", (ConversionManager) () -> conversionRuntimeManager.getConversionConfiguration());

        // The lambda reads the fileServerRuntimeManager field each time a URL is preprocessed, not
        // once at registration time.
        appContext.getBeanFactory().registerSingleton("Platform.URLPreprocessor", (URLPreprocessor) url -> fileServerRuntimeManager.preprocessUrl(url));

        appContext.getBeanFactory().registerSingleton("Platform.DataSourceFactory", dataSourceFactory);
        // Both data source factories are exposed by name, the second being the wrapper built in
        // setDataSourceFactory.
        appContext.getBeanFactory().registerSingleton("Platform.UnsecureDataSourceFactory", unsecureDataSourceFactory);

        // json mappers
        appContext.getBeanFactory().registerSingleton("Platform.ObjectMapper", jsonObjectMapper);
        // Two separate JSON mappers are exposed, the general one and the data bean one; the
        // general one is also the mapper used to parse the archive.
        appContext.getBeanFactory().registerSingleton("Platform.ObjectDataBeanMapper", jsonDataBeanObjectMapper);

        // resource connections
        appContext.getBeanFactory().registerSingleton("Platform.ResourceConnectionProvider", resourceConnectionProvider);
        // The wrapper forwards only createConnection and listConnectionNamesByType to the
        // configured configurator.
        appContext.getBeanFactory().registerSingleton("Platform.ResourceConnectionConfigurator", new ResourceConnectionConfigurator() {
            @Override
            public void createConnection(ResourceConnectionType type, String connectionName, Boolean readOnly, Map<String, Serializable> options) throws ResourceConnectionException {
				resourceConnectionConfigurator.createConnection(type, connectionName, readOnly, options);
            }

			@Override
			public Collection<String> listConnectionNamesByType(String resourceConnectionTypeName) {
				return resourceConnectionConfigurator.listConnectionNamesByType(resourceConnectionTypeName);
			}
        });

        appContext.getBeanFactory().registerSingleton("Platform.SettingManager", settingManager);
        appContext.getBeanFactory().registerSingleton("Platform.NotificationDispatcher", notificationDispatcher);

 		// index client
		appContext.getBeanFactory().registerSingleton("Platform.IndexClientConfig", indexClientConfig);
		// The REST client factory is exposed under the name "Platform.IndexClientFactory", next to
		// the index client configuration.
		appContext.getBeanFactory().registerSingleton("Platform.IndexClientFactory", restClientFactory);

        // RemoteManager access
        appContext.getBeanFactory().registerSingleton("Platform.RemoteManagerProxyFactory", remoteManagerProxyFactory);
        
        // cache
        appContext.getBeanFactory().registerSingleton("Platform.EntityCacheFactory", entityCacheFactory);

        // locks
        appContext.getBeanFactory().registerSingleton("Platform.LockFactory", entityCacheFactory);
        
        // job executor
        appContext.getBeanFactory().registerSingleton("Platform.JobExecutor", productJobExecutor);
        
        // http client factory
        appContext.getBeanFactory().registerSingleton("Platform.HttpClientFactory", httpClientFactory);
    }

    /**
     * Walks the stage specifications of the archive once; a stage that is not a component gets a
     * new definition, while a component stage reuses the definition already registered under its
     * component name.
     */
    private void deployStages(GenericApplicationContext appContext) throws ClassNotFoundException {
        ClassLoader classLoader = appContext.getClassLoader();
        // Only checked when assertions are enabled; otherwise a null loader surfaces later when a
        // class is loaded.
        assert classLoader != null : "classLoader cannot be null";

        for(DeployedStageSpecification spec : runtimeCarFile.getStageSpecs()) {
        	AbstractBeanDefinition bd;
        	
            if(!spec.isComponentStage()) {
                // register a BeanDefinition used to deploy the stage
                bd = createBeanDefinition(classLoader, spec);
                // New stage definitions are named "Stage." plus the stage's metadata name, so a
                // stage named "Geo" becomes "Stage.Geo".
                getAppContext().registerBeanDefinition("Stage." + spec.getMetadata().getName(), bd);
            } else {
                // The cast assumes the component's existing definition is an
                // AbstractBeanDefinition; Spring throws NoSuchBeanDefinitionException if no
                // definition has that component name.
                bd = (AbstractBeanDefinition) getAppContext().getBeanDefinition(spec.getComponentName());
            }

            // Replaces the property values of the definition, for a component stage too, with the
            // references built from the stage's declared dependencies.
            bd.setPropertyValues(createPropertyValues(spec.getDependencies()));
            
            // register a BeanDefinition used to create settings objects
            if (spec.getMetadata().getSettingsClassname() != null && spec.getMetadata().getSettingsClassname().length() > 0) {
                // The classname is trimmed before loading, so surrounding spaces in the metadata
                // do not reach the class loader.
                BeanDefinition sbd = createSettingsBeanDefinition(classLoader, spec.getMetadata().getSettingsClassname().trim());
                getAppContext().registerBeanDefinition("Settings." + spec.getMetadata().getName(), sbd);
            }
        }
    }

    /**
     * Converts the map of dependencies declared by the specified Stage into specification of bean references the
     * runtime framework needs to inject into the runtime instance of the stage.
     * 
     * @param dependencies map (key=property name, value=bean ref)
     * @return property values (key=property name, value=bean ref)
     */
    private MutablePropertyValues createPropertyValues(Map<String,String> dependencies) {
        // Stays null when there are no dependencies, so null or an empty map both return null
        // rather than an empty set of values.
        MutablePropertyValues mpv = null;
        
        if(dependencies != null && dependencies.size() > 0) {
            mpv = new MutablePropertyValues();
            // Each entry maps a bean property to the name of a bean to inject; for example
            // "eventManager" to "Platform.ProductEventManager" becomes that property referencing
            // the registered event manager.
            for(String name : dependencies.keySet()) {
                String ref = dependencies.get(name);
                // The false flag makes the reference resolve by name in the current bean factory
                // instead of being pointed explicitly at a parent factory.
                mpv.addPropertyValue(name, new RuntimeBeanReference(ref, false));
            }            
        }

        return mpv;
    }

    /**
     * Creates a bean definition for the specified Stage
     * 
     * @param cl the classloader used to load the classname
     * @param spec stage specification
     * @return new bean definition for the specified stage
     * @throws ClassNotFoundException thrown if the classname is not in the specified classloader
     */
    private AbstractBeanDefinition createBeanDefinition(ClassLoader cl, DeployedStageSpecification spec) throws ClassNotFoundException {
        // register the Stage bean
        Class beanClass = cl.loadClass(spec.getClassname());
        // Loading through the car class loader throws ClassNotFoundException when the stage class
        // is not packaged with the car.
        AbstractBeanDefinition bd = new RootBeanDefinition(beanClass);
        
        // determine if the Stage implements dispose() and initialize()
        if(Initializable.class.isAssignableFrom(beanClass)) {
            // Spring calls initialize after properties are injected, but only for classes
            // implementing Initializable, so other stage classes need no such method.
            bd.setInitMethodName("initialize");
        }
        
        if(Disposable.class.isAssignableFrom(beanClass)) {
            // Likewise dispose is called on context shutdown only for Disposable stage classes.
            bd.setDestroyMethodName("dispose");
        }
        
        // Stage beans are created eagerly when the context is refreshed, so a stage that cannot be
        // built fails deployment rather than its first use.
        bd.setLazyInit(false);
        
        return bd;
    }

    private BeanDefinition createSettingsBeanDefinition(ClassLoader cl, String settingsClassname) throws ClassNotFoundException {
        // settings bean: a new, lazily created instance per lookup
        Class beanClass = cl.loadClass(settingsClassname);
        // Settings beans are plain root definitions with no init or destroy callbacks.
        AbstractBeanDefinition bd = new RootBeanDefinition(beanClass);
        
        // Prototype scope gives each lookup a fresh settings object, and lazy init keeps any from
        // being built at refresh.
        bd.setScope(BeanDefinition.SCOPE_PROTOTYPE);
        bd.setLazyInit(true);
        
        return bd;
    }
}
