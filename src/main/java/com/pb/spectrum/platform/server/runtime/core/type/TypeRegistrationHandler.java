/*
 * Loads one Spring XML resource into its own application context and wires in post-processors
 * built from the type, conversion and REST adapter runtime managers, so the beans the XML defines
 * pass through them. All five collaborators are injected through setters and must be set before
 * registerResource is called, since each is passed straight into the context or its
 * post-processors. Each call builds a separate context, so resources are loaded independently of
 * one another.
 */
package com.pb.spectrum.platform.server.runtime.core.type;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.WebServiceAdaptersAnnotationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.converter.TypeConverterFactoryPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.type.ComplexTypesRuntimePostProcessor;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.Resource;

/**
 * This class will process the spectrum-types-*.xml files. These xml files configure the
 * types or conversions that will be deployed to the server.
 */
public class TypeRegistrationHandler {

    private TypeRuntimeManager typeRuntimeManager;
    private ConversionRuntimeManager conversionRuntimeManager;
    private RESTAdapterRuntimeManager adapterRuntimeManager;

    // platform specific json object mappers
    private ObjectMapper jsonObjectMapper;
    /**
     * Both mappers are exposed to the XML beans under fixed singleton names, so definitions can
     * refer to "Platform.ObjectMapper" and "Platform.ObjectDataBeanMapper".
     */
    private ObjectMapper jsonDataBeanObjectMapper;


    public void setTypeRuntimeManager(TypeRuntimeManager typeRuntimeManager) {
        this.typeRuntimeManager = typeRuntimeManager;
    }

    public void setConversionRuntimeManager(ConversionRuntimeManager conversionRuntimeManager) {
        this.conversionRuntimeManager = conversionRuntimeManager;
    }

    public void setAdapterRuntimeManager(RESTAdapterRuntimeManager adapterRuntimeManager) {
        this.adapterRuntimeManager = adapterRuntimeManager;
    }

    public void setJsonObjectMapper(ObjectMapper jsonObjectMapper) {
        this.jsonObjectMapper = jsonObjectMapper;
    }

    public void setJsonDataBeanObjectMapper(ObjectMapper jsonDataBeanObjectMapper) {
        this.jsonDataBeanObjectMapper = jsonDataBeanObjectMapper;
    }

    public void registerResource(Resource resource, ClassLoader typesClassLoader) {
        GenericApplicationContext applicationContext = new GenericApplicationContext();
        // The display name carries the resource description, so each context can be told apart by
        // the resource it loaded.
        applicationContext.setDisplayName("Types-" + resource.getDescription());
        // Setting the class loader lets bean classes named in the XML resolve from
        // typesClassLoader rather than from the context's default loader.
        applicationContext.setClassLoader(typesClassLoader);

        ComplexTypesRuntimePostProcessor ctpp = new ComplexTypesRuntimePostProcessor(typeRuntimeManager, typesClassLoader);
        // Post-processors are added before any bean definition is loaded or created, so every bean
        // instantiated during refresh passes through all three of them.
        applicationContext.getBeanFactory().addBeanPostProcessor(ctpp);

        TypeConverterFactoryPostProcessor tcfpp = new TypeConverterFactoryPostProcessor(conversionRuntimeManager);
        applicationContext.getBeanFactory().addBeanPostProcessor(tcfpp);

        WebServiceAdaptersAnnotationPostProcessor wsaap = new WebServiceAdaptersAnnotationPostProcessor();
        wsaap.setAdapterRuntimeManager(adapterRuntimeManager);
        applicationContext.getBeanFactory().addBeanPostProcessor(wsaap);

        // Registered as ready-made singletons before loading, so XML definitions can reference
        // them by these names without defining them.
        applicationContext.getBeanFactory().registerSingleton("Platform.ObjectMapper", jsonObjectMapper);
        applicationContext.getBeanFactory().registerSingleton("Platform.ObjectDataBeanMapper", jsonDataBeanObjectMapper);

        XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(applicationContext);
        // With validation off, the XML is parsed without being checked against a DTD or schema.
        xmlReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
        xmlReader.loadBeanDefinitions(resource);

        // refresh instantiates the non-lazy singletons, and that is when the post-processors see
        // the beans.
        applicationContext.refresh();
    }
}
