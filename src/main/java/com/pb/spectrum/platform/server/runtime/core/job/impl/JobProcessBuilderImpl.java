/*
 * Builds job processes on top of the dataflow runtime. For each job it turns the settings into
 * string context values and appends a report runner decorator. It then asks DataflowRuntimeManager
 * for a batch-mode process and wraps that in a JobProcessImpl holding the same decorator list.
 * Report decorators added here get the report runtime manager injected first.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunnerFactory;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.report.ReportEventDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress.JobProgressMonitor;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobProcessBuilderImpl implements JobProcessBuilder {
    private final DataflowRuntimeManager dataflowRuntimeManager;
    private final ReportRunnerFactory reportRunnerFactory;
    private final ReportRuntimeManager reportRuntimeManager;
    private final ReportConfigurationProvider reportConfigurationProvider;
    /**
     * Order matters: the decorators are passed on in insertion order, and JobProcessImpl notifies
     * them in that order on each state change.
     */
    private final List<DataflowDecorator> decorators = new ArrayList<>();

    public JobProcessBuilderImpl(DataflowRuntimeManager dataflowRuntimeManager, ReportRunnerFactory reportRunnerFactory,
            ReportRuntimeManager reportRuntimeManager, StageRuntimeManager stageRuntimeManager,
            ReportConfigurationProvider reportConfigurationProvider) {
        this.dataflowRuntimeManager = dataflowRuntimeManager;
        this.reportRunnerFactory = reportRunnerFactory;
        this.reportRuntimeManager = reportRuntimeManager;
        this.reportConfigurationProvider = reportConfigurationProvider;
    }

    @Override
    public void addDecorator(DataflowDecorator decorator) {
        // ReportEventDataflowDecorator is built without a report runtime manager and needs one
        // before it stores a row. Injecting it here spares callers from passing it in.
        if (decorator instanceof ReportEventDataflowDecorator) {
            ((ReportEventDataflowDecorator) decorator).setReportRuntimeManager(reportRuntimeManager);
        }
        decorators.add(decorator);
    }

    @Override
    public JobProcess createProcess(String jobId, int jobNumber, DataflowVersionDefinition definition, Map<String, Object> settings,
            Map<String, String> dataflowOptions, JobProgressMonitor progressMonitor) {
        Map<String, String> contextValues = new HashMap<>();
        // String.valueOf turns a null setting into the text "null" and an Integer 5 into "5".
        settings.forEach((name, value) -> contextValues.put(name, String.valueOf(value)));
        // These are put after the settings, so JobID and CurrentUser override any settings with
        // the same names.
        contextValues.put("JobID", jobId);
        contextValues.put("CurrentUser", SecurityHelper.getInstance().getLoggedInUsername());
        // The report job id is the job number as text when the configuration says so, and the job
        // id otherwise. Example: job number 7 gives "7".
        decorators.add(reportRunnerFactory.createReportRunner(jobId,
                reportConfigurationProvider.isJobNumberUsedAsReportJobId() ? String.valueOf(jobNumber) : jobId));
        try {
            // The process always runs in BATCH mode with the builder's decorator list, which now
            // ends with this job's report runner.
            DataflowProcess process = dataflowRuntimeManager.createProcess(jobId, definition, dataflowOptions, contextValues,
                    RunMode.BATCH, decorators);
            return new JobProcessImpl(jobId, definition.getName(), process, decorators);
        } catch (ValidationException | MicroFlowException e) {
            throw new DataflowRuntimeException(e);
        }
    }
}
