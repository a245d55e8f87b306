/*
 * Builds stage registrations from beans whose classes carry the DataflowStage annotation and
 * publishes them to the runtime manager, and for dynamic stages to the configuration provider as
 * well. Registration copies annotation values into StageMetadata. It then loads the stage
 * interface and exposure settings from XML resources, found through the stage's own class loader
 * and validated against their schemas when a validator exists. The instance name, product group,
 * data schema and archive name given at construction are shared by every stage this object
 * registers, and they feed the canonical stage name and metadata. Unregistration removes a stage
 * only when the bean passed in is the one currently registered.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.g1.cdq.util.xml.SchemaValidator;
import com.g1.dcg.stage.DynamicStage;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageMetadataException;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.g1.dcg.stage.annotations.ExposureSetting;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.Version;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.ServiceExposureBuilder;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.ServiceExposureSettings;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.AnnotatedStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageProvider;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class StageRegistrationSupport
{
  private static final Logger logger = LoggerFactory.getLogger(StageRegistrationSupport.class);

  private static final String STAGE_INTERFACE_SCHEMA_PATH =
      "com/g1/dcg/stage/metadata/StageInterface-1.2.xsd";

  private static final String SERVICE_EXPOSURE_SETTINGS_SCHEMA_PATH =
      "com/g1/dcg/stage/metadata/ServiceExposureSettings-1.0.xsd";

  /**
   * Optional suffix joined to each annotation name to form the canonical stage name; see
   * getStageName.
   */
  private String instanceName;
  private String productGroup;
  /**
   * Template schema; when it is present and a stage lists tables, a copy limited to those tables
   * is attached to that stage's metadata.
   */
  private DataSchema dataSchema;
  private String carName;
  private StageRuntimeManager stageRuntimeManager;
  private StageConfigurationProvider stageConfigurationProvider;
  private SchemaValidator schemaValidator;

  public StageRegistrationSupport(String instanceName, String productGroup, DataSchema dataSchema,
                                  String carName, StageRuntimeManager stageRuntimeManager,
                                  StageConfigurationProvider stageConfigurationProvider)
  {
    this.instanceName = instanceName;
    this.productGroup = productGroup;
    this.dataSchema = dataSchema;
    this.carName = carName;
    this.stageRuntimeManager = stageRuntimeManager;
    this.stageConfigurationProvider = stageConfigurationProvider;

    // A failure here is logged rather than thrown, which leaves schemaValidator null so that later
    // resource loading skips validation instead of the whole support object failing.
    try
    {
      this.schemaValidator = new SchemaValidator();
    }
    catch (Exception e)
    {
      logger.error("Unable to create schema validator.  Schema validation not activated.", e);
    }
  }

  /**
   *
   * @param bean bean to register
   * @throws com.g1.dcg.stage.StageMetadataException stage metadata exception
   */
  void registerStage(Object bean)
      throws ClassNotFoundException, StageMetadataException, JAXBException, SAXException,
             IOException, TransformerException, StageRuntimeException
  {
    // The post-processor caller checks only for the DataflowStage annotation, so an annotated
    // class that does not implement Stage is rejected here.
    if (!(bean instanceof Stage))
    {
      throw new IllegalArgumentException("Bean must be an instance of a com.g1.dcg.stage.Stage: "
                                         + bean.getClass().getName());
    }

    Stage stage = (Stage) bean;
    StageRegistration stageRegistration = createStageRegistration(stage);

    // Every stage is registered with the runtime manager first; only dynamic stages, whose
    // interface was filled in during createStageRegistration, also have their metadata published
    // to the configuration provider.
    this.stageRuntimeManager.register(stageRegistration, false);

    if (bean instanceof DynamicStage)
    {
      StageMetadata metadata = stageRegistration.getMetadata();

      //Publish the current stage interface to the stage configuration provider
      this.stageConfigurationProvider.registerStage(metadata,
                                               stageRegistration.getConfiguration().getServer(),
                                               false);
    }
  }

  /**
   * Resolves the same canonical name used at registration and removes the entry only if it still
   * holds this exact bean instance, so a different bean registered under that name is left alone;
   * real is passed unchanged to the configuration provider for dynamic stages.
   */
  void unregisterStage(Object bean, boolean real)
  {
    DataflowStage stageAnnotation = bean.getClass().getAnnotation(DataflowStage.class);
    String stageName = getStageName(stageAnnotation.name());
    StageRegistration registration = stageRuntimeManager.getLocalRegisteredStage(stageName);

    // Only StageProvider configurations expose the stage object, so a registration with any other
    // configuration type is never removed here.
    if (registration != null && registration.getConfiguration() != null &&
        registration.getConfiguration() instanceof StageProvider)
    {
      Object currentRegisteredStage = ((StageProvider) registration.getConfiguration()).getStage();
      if ( currentRegisteredStage==bean )
      {
        stageRuntimeManager.unregister(stageName);
        if ( bean instanceof DynamicStage )
        {
          stageConfigurationProvider.unregisterStage(registration.getMetadata(),
                                                     registration.getConfiguration().getServer(),
                                                     real);
        }
      }
    }
  }

  private StageRegistration createStageRegistration(Stage stage)
      throws ClassNotFoundException, StageMetadataException, JAXBException,
      SAXException, IOException, TransformerException
  {
        // The context loader is swapped for the stage's own loader so that the class reload and
        // every resource lookup in validateAndGetInputStream resolve against the stage's archive;
        // the finally block restores the caller's loader even when parsing throws.
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
    try
    {
      Thread.currentThread().setContextClassLoader(stage.getClass().getClassLoader());
      String stageClassName = stage.getClass().getName();
      Class<?> stageClass =
          Thread.currentThread().getContextClassLoader().loadClass(stageClassName);

      DataflowStage stageAnnotation = stageClass.getAnnotation(DataflowStage.class);
      if (stageAnnotation == null)
        throw new IllegalArgumentException("Unable to load metadata from stage class with no " +
                                           DataflowStage.class.getName() + " annotation");

      StageMetadata metadata = new StageMetadata();
      // Name is the canonical, instance-qualified name, while TypeName keeps the raw annotation
      // name; with instance name east and annotation Geocode they become Geocode.east and Geocode.
      metadata.setName(getStageName(stageAnnotation.name()));
      metadata.setTypeName(stageAnnotation.name());
      metadata.setProductGroup(productGroup != null ? productGroup : "Other Services");
      metadata.setCarName(carName);
      metadata.setPaletteItem(stageAnnotation.isPalette());
      metadata.setService(stageAnnotation.isService());
      metadata.setPassthrough(stageAnnotation.isPassthrough());
      metadata.setLicenseModule(stageAnnotation.licenseModule());
      metadata.setAllowDynamicInputPorts(stageAnnotation.allowDynamicInputPorts());
      metadata.setAllowDynamicOutputPorts(stageAnnotation.allowDynamicOutputPorts());
      metadata.setReportable(stageAnnotation.isReportable());
      metadata.setRemotable(stageAnnotation.remotable());

      // An empty annotation version falls back to the platform display version.
      String stageVersion = (stageAnnotation.version().isEmpty()  ?
                            CommonSystemUtils.DISPLAY_VERSION :
                            stageAnnotation.version());
      metadata.setVersion(new Version(stageVersion));

      // read stage interface settings from annotation metadata...
      StageInterface stageInterface =
          unmarshallStageInterface(stageClassName, stageAnnotation.stageInterface());

      // For dynamic stages the interface name is then replaced with the canonical name, so the
      // stored interface carries the instance-qualified name rather than whatever the XML gave.
      if ( stage instanceof DynamicStage)
      {
        //initialize the dynamic stage interface with the typed stage interface
        ((DynamicStage)stage).updateInterface( stageInterface );

        //make sure to use the canonical name of the service
        stageInterface.setName(metadata.getName());
      }

      metadata.setStageInterface(stageInterface);

      // read service exposure settings from annotation metadata...
      ServiceExposureSettings serviceExposureSettings =
          unmarshalExposureSettings(stageClassName, stageAnnotation.serviceExposureSettings());
      // Exposure XML, when found, takes precedence; the annotation's ExposureSetting pairs are
      // consulted only when no exposure resource exists.
      if (serviceExposureSettings != null) {
        metadata.setServiceExposures(serviceExposureSettings.getServiceExposures());
      } else {
        // Fall back to the exposure setting annotation values
        Map<String, String> exposureSettings = new HashMap<>();
        for (ExposureSetting exposureSetting: stageAnnotation.exposureSettings()) {
          exposureSettings.put(exposureSetting.name(), exposureSetting.value());
        }
        // Boolean.valueOf accepts true in any case, so SOAP.Enabled=TRUE adds the default SOAP
        // exposure while a missing key or any other value adds nothing; REST.GET.Enabled works the
        // same way for the default REST exposure.
        if (exposureSettings.get("SOAP.Enabled") != null &&
            Boolean.valueOf(exposureSettings.get("SOAP.Enabled"))) {
          metadata.addServiceExposure(ServiceExposureBuilder.createDefaultSOAP());
        }
        if (exposureSettings.get("REST.GET.Enabled") != null &&
            Boolean.valueOf(exposureSettings.get("REST.GET.Enabled"))) {
          metadata.addServiceExposure(ServiceExposureBuilder.createDefaultREST());
        }
      }

      String[] tablenames  =  stageAnnotation.tables();
      // Needs both a template schema and at least one table; for canonical name Geocode.east with
      // tables A and B, the metadata gets a schema of those two tables named Geocode.eastSchema.
      if ( dataSchema!=null && tablenames.length > 0 )
      {
        DataSchema schema = dataSchema.newInstance( Arrays.asList(tablenames) );
        schema.setName( metadata.getName() + "Schema" );
        metadata.setSchema( schema );
      }

      // Null means the annotation kept its default, and the metadata then records no settings
      // class name.
      Class settingsClass = getSettingsClass(stageAnnotation);

      AnnotatedStageRegistrationConfiguration config =
          new AnnotatedStageRegistrationConfiguration(stage, settingsClass);

      metadata.setSettingsClassname(settingsClass != null ? settingsClass.getName() : null);

      return new StageRegistration(metadata, config);
    }
    finally
    {
      //Restore old context loader.
      Thread.currentThread().setContextClassLoader(currentClassLoader);
    }
  }

  private Class getSettingsClass(DataflowStage stageAnnotation)
  {
    Class settingsClass = stageAnnotation.settingsClass();

    // DEFAULT_CLASS is the annotation's marker for no settings class, so it maps to null.
    return (settingsClass != DataflowStage.DEFAULT_CLASS.class ? settingsClass : null);
  }

  private StageInterface unmarshallStageInterface(String stageClassName, String stageInterfaceMetadata)
      throws JAXBException, SAXException, IOException, TransformerException
  {
    InputStream inputStream;

    // An explicit resource path in the annotation wins; otherwise the XML is looked up beside the
    // class, so com.x.MyStage maps to com/x/MyStage.xml.
    if (stageInterfaceMetadata != null && !stageInterfaceMetadata.equals("")) {
      inputStream = validateAndGetInputStream(stageInterfaceMetadata, STAGE_INTERFACE_SCHEMA_PATH);
    } else {
      String stageInterfaceResourceName = stageClassName.replace('.', '/');
      inputStream = validateAndGetInputStream(stageInterfaceResourceName + ".xml",
          STAGE_INTERFACE_SCHEMA_PATH);
    }

    // A missing resource is not an error: the stage gets an empty StageInterface instead.
    if (inputStream != null)
    {
      JAXBContext context = JAXBContext.newInstance(StageInterface.class);
      Unmarshaller unmarshaller = context.createUnmarshaller();

      // try-with-resources closes the returned stream once unmarshalling finishes.
      try (InputStream in = inputStream)
      {
        JAXBElement<StageInterface> jaxbElement =
            unmarshaller.unmarshal(new StreamSource(in), StageInterface.class);

        return jaxbElement.getValue();
      }
    }
    else
    {
      if ( logger.isDebugEnabled() )
      {
        logger.debug("Unable to find stage interface file for stage " + stageClassName + ". Using " +
                         "empty instance.");
      }
      return new StageInterface();
    }
  }

  private ServiceExposureSettings unmarshalExposureSettings(String stageClassName, String serviceExposureSettings)
      throws JAXBException, SAXException, IOException, TransformerException
  {
    InputStream inputStream;

    // Same lookup rule as for the stage interface, but the default name takes an -exposure.xml
    // suffix, so com.x.MyStage maps to com/x/MyStage-exposure.xml.
    if (serviceExposureSettings != null && !serviceExposureSettings.equals("")) {
      inputStream = validateAndGetInputStream(serviceExposureSettings, SERVICE_EXPOSURE_SETTINGS_SCHEMA_PATH);
    } else {
      String serviceExposureSettingsResourceName = stageClassName.replace('.', '/');
      inputStream = validateAndGetInputStream(serviceExposureSettingsResourceName + "-exposure.xml",
          SERVICE_EXPOSURE_SETTINGS_SCHEMA_PATH);
    }

    if (inputStream != null)
    {
      JAXBContext context = JAXBContext.newInstance(ServiceExposureSettings.class);
      Unmarshaller unmarshaller = context.createUnmarshaller();

      JAXBElement<ServiceExposureSettings> jaxbElement =
          unmarshaller.unmarshal(new StreamSource(inputStream), ServiceExposureSettings.class);

      return jaxbElement.getValue();
    }
    else
    {
      if ( logger.isDebugEnabled() )
      {
        logger.debug("Unable to find stage interface file for stage " + stageClassName + ". Using " +
                         "empty instance.");
      }
      // Null, unlike the empty interface returned above, is what makes createStageRegistration
      // fall back to the annotation exposure settings.
      return null;
    }
  }

  /**
   * Resolves through the thread context loader, which createStageRegistration has set to the
   * stage's loader, and returns null when the resource is absent; any exception from validation
   * propagates before a stream is returned.
   */
  private InputStream validateAndGetInputStream(String resourceName, String schemaName) throws SAXException,
      IOException, TransformerException {
    InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);

    if (inputStream != null && schemaValidator != null) {
      schemaValidator.validate(inputStream, schemaName);
    }
    // Validation reads the first stream, so a fresh stream is opened for the caller to parse.
    return Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
  }

  private String getStageName(String stageAnnotationName)
  {
    // Joins the annotation name and instance name with a dot when both are set: Geocode and east
    // give Geocode.east, a null or empty instance name gives Geocode, and an empty annotation name
    // with instance east gives east; only both empty throws.
    if (!((instanceName == null || instanceName.isEmpty()) && (stageAnnotationName.isEmpty())) )
    {
      return (instanceName == null || instanceName.isEmpty()) ? stageAnnotationName :
          stageAnnotationName + (stageAnnotationName.isEmpty()?"":".") + instanceName;
    }
    throw new IllegalArgumentException("both instanceName and stageAnnotationName cannot be empty or null");
  }
}
