/*
 * Mirrors a remote server's report templates into the local report runtime. When an entry is
 * added, a template provider proxy is built from the entry, and each template it lists is
 * converted into a specification and registered against that remote server. Removal lists the
 * templates again and unregisters each one. An update is a removal followed by an add. The
 * conversion copies the template and data set settings and attaches a class loader obtained for
 * the entry.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.report;

import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.RemoteClassLoaderFactory;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor;
import com.pb.spectrum.platform.server.common.reporting.DataSetSpecification;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.config.api.report.DataSetConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The remote server processor for reporting services
 *
 */
public class RemoteServerReportProcessor implements RemoteServerProcessor {
	
	private static final Logger	logger	= LoggerFactory.getLogger(RemoteServerReportProcessor.class);
    
	/**
	 * Must be set through setReportRuntimeManager before any entry is processed, because
	 * registration and unregistration both go through it.
	 */
	private ReportRuntimeManager reportRuntimeManager;
	
	/**
	 * A single factory instance supplies the class loader for every spec this processor builds,
	 * whichever entry it comes from.
	 */
	private RemoteClassLoaderFactory classLoaderFactory = new RemoteClassLoaderFactory();
	
	/**
	 * Set the report runtime manager
	 * @param reportRuntimeManager the report runtime manager
	 */
    public void setReportRuntimeManager(ReportRuntimeManager reportRuntimeManager) {
        this.reportRuntimeManager = reportRuntimeManager;
    }

	@Override
    public void processAddEntry(RemoteServerEntry entry) throws SpectrumException {
		
    	logger.debug("Adding {}", entry.getRemoteServer().getName());
    	
    	// The provider is created from the entry itself, so the list reflects what that remote
    	// server reports at the time of the call.
    	ReportTemplateConfigurationProvider svc = entry.createService(ReportTemplateConfigurationProvider.class);
    	
    	for(ReportTemplateConfiguration desc : svc.listReportTemplates()) {
    		reportRuntimeManager.registerTemplate(convert(entry,desc),entry.getRemoteServer());
    	}
	}

	@Override
    public void processUpdateEntry(RemoteServerEntry currentEntry, RemoteServerEntry newEntry) throws SpectrumException {
        // Removal runs first, so templates listed under the old entry are unregistered before
        // those of the new entry are registered.
        processRemoveEntry(currentEntry);
        processAddEntry(newEntry);
    }

	@Override
    public void processRemoveEntry(RemoteServerEntry entry) {
		
    	logger.debug("Removing {}", entry.getRemoteServer().getName());

        // Nothing is remembered from the add. The remote server is asked again for its current
        // list, and each spec is rebuilt with convert so it can be matched for unregistration.
        ReportTemplateConfigurationProvider svc = entry.createService(ReportTemplateConfigurationProvider.class);
        for(ReportTemplateConfiguration desc : svc.listReportTemplates()) {
        	try {
                // A ReportRuntimeException for one template is only logged and the loop goes on,
                // so the remaining templates are still unregistered.
                reportRuntimeManager.unregisterTemplate(convert(entry,desc),entry.getRemoteServer());
            } catch(ReportRuntimeException e) {
                logger.warn("Error unregistering remote report",e);
            }
        }        
    }

	/**
	 * Convert to a report template spec
	 * @param entry the remote server entry
	 * @param rpt the configuration
	 * @return the report template spec
	 */
    private ReportTemplateSpecification convert(RemoteServerEntry entry, ReportTemplateConfiguration rpt) {
        ReportTemplateSpecification spec = new ReportTemplateSpecification();
        // Each data set configuration is mapped through the overload below, and the resulting list
        // keeps the configuration's order.
        spec.setDataSets(rpt.getDataSets().stream().map(ds -> convert(ds)).collect(Collectors.toList()));
        spec.setHasEmbeddedQuery(rpt.isHasEmbeddedQuery());
        spec.setTableNames(rpt.getTablenames());
        spec.setTemplate(rpt.getTemplate());
        spec.setType(rpt.getType());
        // The class loader is requested from the shared factory with this entry, so every template
        // from the same entry is converted the same way.
        spec.setTemplateClassLoader(classLoaderFactory.getClassLoader(entry,null));
        return spec;
    }

    /**
	 * Convert to a Dataset spec
	 * @param ds the dataset configuration
	 * @return the dataset spec
	 */
    private DataSetSpecification convert(DataSetConfiguration ds) {
        DataSetSpecification spec = new DataSetSpecification();
        spec.setFields(ds.getFields());
        spec.setName(ds.getName());
        spec.setRequired(ds.isRequired());
        return spec;
    }
}
