/*
 * Turns dataflow definitions into running jobs and keeps track of the ones in progress. A job is
 * resolved (by exposed name or given directly), validated, recorded with the transaction provider,
 * and built into a JobProcess by a JobProcessBuilderImpl carrying a fixed chain of decorators.
 * Submitted processes run on a cached thread pool created in start(), so start() must run before
 * any submit. This manager registers itself as a listener on each process it builds, and the
 * JobStateChangeEvents it receives fill and drain runningJobsMap, which pause, resume and cancel
 * look up. waitForJob polls stored job status with a growing sleep, and getJobStreams walks a
 * dataflow and its child flows to list stage stream URLs.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl;

import com.g1.cdq.util.ConcurrentUtil;
import com.g1.cdq.util.NamedThreadFactory;
import com.g1.cdq.util.XMLUtil;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.Namespace;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.common.cluster.ClusterManager;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.job.JobConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ClientStreamConsumerVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ReportRunnerFactory;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcessHolder;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.job.MalformedRecordDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.StreamLocationUnmarshaller;
import com.pb.spectrum.platform.server.runtime.core.job.event.JobStateChangeEvent;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.JobInterfaceDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.notification.NotificationDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.override.OverrideDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress.JobProgressDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress.JobProgressMonitor;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.report.ReportEventDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.resource.ResourceBundleDecorator;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobSubmitInfo;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.w3c.dom.Element;

/**
 * Registered as a JMX bean, which makes getJobStreams callable as a managed operation.
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=JobRuntimeManager", description = "Job Runtime Manager")
public class JobRuntimeManagerImpl 
implements JobRuntimeManager, EventListener {
	/**
	 * Passed to NamedThreadFactory as the name for the threads that run jobs.
	 */
	private static final String JOB_THREAD_NAME = "Job";
	/**
	 * The logger category is the JobRuntimeManager interface, so this class logs under the
	 * interface name.
	 */
	private static final Logger logger = LoggerFactory.getLogger(JobRuntimeManager.class);
	private PlatformRuntimeManager platformRuntimeManager;
	private DataflowConfigurationProvider dataflowConfigurationProvider;
	private DataflowRuntimeManager dataflowRuntimeManager;
	private JobTransactionProvider jobTransactionProvider;
	private JobConfigurationProvider jobConfigurationProvider;
	private ReportRuntimeManager reportRuntimeManager;
	private NotificationConfigurationProvider notificationConfigurationProvider;
	private ExposureConfigurationProvider exposureConfigurationProvider;
	private ProductEventManager productEventDispatcher; 
	private ClusterManager clusterManager;
	/**
	 * Null until start() creates it; executeJob submits every job here.
	 */
	private ExecutorService executor;
	/**
	 * Receives the "Started" audit entry from each submit method and is also handed to every
	 * JobProgressMonitor.
	 */
	private AuditLogger auditLogger;

	public void setPlatformRuntimeManager(
			PlatformRuntimeManager platformRuntimeManager) {
		this.platformRuntimeManager = platformRuntimeManager;
	}

	public void setDataflowRuntimeManager(
			DataflowRuntimeManager dataflowRuntimeManager) {
		this.dataflowRuntimeManager = dataflowRuntimeManager;
	}
	/**
	 * @param dataflowConfigurationProvider the dataflowConfigurationProvider to set
	 */
	public void setDataflowConfigurationProvider(
			DataflowConfigurationProvider dataflowConfigurationProvider) {
		this.dataflowConfigurationProvider = dataflowConfigurationProvider;
	}

	public void setJobTransactionProvider(JobTransactionProvider jobTransactionProvider) {
		this.jobTransactionProvider = jobTransactionProvider;
	}

	/**
	 * @param jobConfigurationProvider the jobConfigurationProvider to set
	 */
	public void setJobConfigurationProvider(
			JobConfigurationProvider jobConfigurationProvider) {
		this.jobConfigurationProvider = jobConfigurationProvider;
	}
	
	/**
	 * @param reportMgr the reportRuntimeManager to set
	 */
	public void setReportRuntimeManager(ReportRuntimeManager reportMgr) {
		this.reportRuntimeManager = reportMgr;
	}
	/**
	 * @param notificationConfigurationProvider the notificationConfigurationProvider to set
	 */
	public void setNotificationConfigurationProvider(NotificationConfigurationProvider notificationConfigurationProvider) {
		this.notificationConfigurationProvider = notificationConfigurationProvider;
	}
	public void setExposureConfigurationProvider(
			ExposureConfigurationProvider exposureConfigurationProvider) {
		this.exposureConfigurationProvider = exposureConfigurationProvider;
	}

	public void setProductEventDispatcher( ProductEventManager eventDispatcher ) {
		this.productEventDispatcher = eventDispatcher;
	}
	
	public void setAuditLogger(AuditLogger auditLogger) {
		this.auditLogger = auditLogger;
	}

    public void setClusterManager(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }
    
	/*
	 * maps the job id to the running process 
	 */
	private Map<String, JobProcess> runningJobsMap = Collections.synchronizedMap(new HashMap<String, JobProcess>());
	/**
	 * Used only to build the JobProcessBuilderImpl for each job.
	 */
	private StageRuntimeManager stageRuntimeManager;
	private ReportRunnerFactory reportRunnerFactory;
	private ReportConfigurationProvider reportConfigurationProvider;

	/**
	 * Configures the {@link StageRuntimeManager}
	 * 
	 * @param stageRuntimeManager the stageRuntimeManager to set
	 */
	public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
		this.stageRuntimeManager = stageRuntimeManager;
	}
	
	/**
	 * @param reportRunnerFactory the reportRunnerFactory to set
	 */
	public void setReportRunnerFactory(ReportRunnerFactory reportRunnerFactory) {
		this.reportRunnerFactory = reportRunnerFactory;
	}
	
	/**
	 * @param provider the reportConfigurationProvider to set
	 */
	public void setReportConfigurationProvider(ReportConfigurationProvider provider) {
		this.reportConfigurationProvider = provider;
	}
	
    /**
     * A cached pool has no fixed size: each submitted job reuses an idle thread or gets a new one,
     * so the number of jobs running at once is not capped here.
     */
    public void start() {
    	logger.trace("Initializing JobManager");
        executor = Executors.newCachedThreadPool(new NamedThreadFactory(JOB_THREAD_NAME));
        logger.info("Started");
    }
    
    public void stop() {
        // The thread pool is handed to ConcurrentUtil for shutdown.
        ConcurrentUtil.shutdown(executor);
        logger.info("Stopped");
    }
    
	/**
	 * Builds the job and returns it in a holder without running it; unlike submitJob, the caller
	 * decides when to run the process.
	 */
	@Override
	@PreAuthorize("hasPermission(#jobDefinitionId, 'Platform.Job', 'EXECUTE')")
	public JobProcessHolder createJobProcess(String jobDefinitionId, JobOptions jobOptions) 
	throws JobRuntimeException, ValidationException 
	{
		DataflowVersionDefinition jobDefinition = null;
		try{
			jobDefinition = exposureConfigurationProvider.getExposedEntity(jobDefinitionId, EntityType.Dataflow);
		}catch(ExposureConfigurationException | IllegalStateException ece){
			throw new JobRuntimeException("Job ["+jobDefinitionId+"] does not exist or is not exposed", ece);
		}
		if (jobDefinition == null)
		{
			throw new JobRuntimeException("Job ["+jobDefinitionId+"] does not exist or is not exposed");
		}
		
		return createJobProcessBuilder(jobDefinition, jobOptions);
	}
	
	/**
	 * Links the job to a process flow through the transaction provider; a transaction failure is
	 * rethrown as JobRuntimeException.
	 */
	@Override
	public void setProcessFlow(String jobId, String processFlowId)
			throws JobRuntimeException {
		
		
		try {
			jobTransactionProvider.addProcessFlow(jobId, processFlowId);
		} catch (JobTransactionException jte) {
			throw new JobRuntimeException(jte);
		}
	
		
		
	}
    
	/**
	 * Asks the transaction provider for the jobs to clean up for this agent, then drops their
	 * report schemas. Errors are logged and swallowed, so cleanup never throws these two exception
	 * types.
	 */
	@Override
	public void cleanup() {
		try {
			List<String> jobIds = jobTransactionProvider.cleanupJobs(platformRuntimeManager.getAgentRuntimeIdentifier());
			logger.debug("Cleaning up jobs: {}", jobIds);
			// Report schema cleanup is skipped when no jobs come back.
			if (jobIds.size() > 0) {
				reportRuntimeManager.cleanupReportSchemas(jobIds);
			}
		} catch (JobTransactionException | ReportRuntimeException e) {
			logger.error("Error during cleanup of jobs", e);
		}
	}
	
	@PreAuthorize("hasPermission(#jobDefinition.name, 'Platform.Job', 'EXECUTE')")
	private JobProcessHolder createJobProcessBuilder(DataflowVersionDefinition jobDefinition, JobOptions jobOptions) 
	throws ValidationException 
	{
		// Prefix for definitions without a name; an empty name becomes "Job-" followed by the new
		// UUID.
		String ANONYMOUS_JOB_DEFINITION_ID = "Job-";
		
		{
			// Validation runs before any job record is created, so an invalid definition throws
			// ValidationException, unwrapped, and leaves nothing in the transaction store.
			ValidationResults results = dataflowConfigurationProvider.validateDataflow(jobDefinition);
			if (!results.isSuccess()) {
				throw new ValidationException(results);
			}
		}
		
		try{
			String jobId = UUID.randomUUID().toString();
			String jobDefinitionId = jobDefinition.getName();
			if (jobDefinitionId == null || jobDefinitionId.length() == 0) {
				// This renames the caller's definition object itself, not a copy.
				jobDefinition.setName(ANONYMOUS_JOB_DEFINITION_ID+jobId);
			}
			// Exported after the rename so the stored XML carries the final name.
			String jobDefinitionXML = dataflowConfigurationProvider.exportDataflow(jobDefinition);

			AgentRuntimeIdentifier agentRuntimeIdentifier = platformRuntimeManager.getAgentRuntimeIdentifier();
			// createJob returns a job number, kept for process creation and optionally used as the
			// reporting id below.
			int jobNum = jobTransactionProvider.createJob(jobId, jobDefinition.getName(), agentRuntimeIdentifier.toString(), jobDefinitionXML);
			// The freshly stored status is read back and returned in the holder.
			JobStatus status = jobTransactionProvider.getJob(jobId);
			JobSubmitInfo jobSubmitInfo = new JobSubmitInfo(jobId);
			// Works on a new map so the stage checks and the process read this job's own options;
			// null options give an empty map.
			Map<String,String> dataflowOptions = jobOptions != null ? new HashMap<>(jobOptions.getDataflowOptions()) : new HashMap<String,String>();
			JobProgressMonitor jobProgressMonitor = new JobProgressMonitor(jobId, jobTransactionProvider, productEventDispatcher, auditLogger);
			String jobNumberString = null;
			// The job number is used for reporting unless this system property equals "FALSE" in
			// any case. Unset gives e.g. "17" for job number 17; "false" leaves it null.
			String jobIdNumberFlag = System.getProperty("spectrum.job.reporting.useNumberForId");
			if (!"FALSE".equalsIgnoreCase(jobIdNumberFlag)) {
				jobNumberString = String.valueOf(jobNum);
			}
			
			// Must run before the process is built, since it changes the stage definitions the
			// builder reads.
			checkDistributedProcessingDisabled(jobDefinition, dataflowOptions);
			
			JobProcessBuilder processBuilder = createJobProcessBuilder( jobDefinition, jobOptions, jobId, jobProgressMonitor, jobNumberString);
			JobProcess jobProcess = processBuilder.createProcess(jobId, jobNum, jobDefinition, getSettings(), dataflowOptions, jobProgressMonitor);
			// Registering before the process reaches the executor lets handleEvent see its RUNNING
			// event and put it into runningJobsMap.
			jobProcess.registerListener( this, JobStateChangeEvent.class);
			// The visitor walks the built process and collects its file resources for the submit
			// info.
			ClientStreamConsumerVisitor cscv = new ClientStreamConsumerVisitor();
			jobProcess.getProcess().accept(cscv);
			jobSubmitInfo.setFileResources(cscv.getFileResources());

			JobProcessHolder holder = new JobProcessHolder();
			holder.setProcess(jobProcess);
			holder.setJobInfo(jobSubmitInfo);
			holder.setJobStatus(status);
			return holder;
		}catch(Exception ex){
			throw new SpectrumRuntimeException(ex);
		}
	}	

	/**
	 * The option "microflow.node.count" equal to "0" turns off distribution for every stage.
	 * Otherwise each stage is checked against "microflow.node.count.<label>", e.g. label Geocode
	 * with "microflow.node.count.Geocode"="0". Only the exact string "0" matches, and stages are
	 * never switched back on.
	 */
	private void checkDistributedProcessingDisabled(DataflowVersionDefinition dataflow, Map<String, String> dataflowOptions) {
		//Disable distributed workers per dataflow
		
		if("0".equals(dataflowOptions.get("microflow.node.count"))){
			for (DataflowStageDefinition stage : dataflow.getStages()){
				stage.setDistributed(false);
			}
		}
		else { 
			for (DataflowStageDefinition stage : dataflow.getStages()){
				if("0".equals(dataflowOptions.get("microflow.node.count."+stage.getLabel()))){
					stage.setDistributed(false);
				}
			}
		}
	}
	
	/**
	 * Builds a fresh builder for each job with the decorators added in the order below, each bound
	 * to this job's id, monitor or options.
	 */
	@SystemMethod
	 private JobProcessBuilder createJobProcessBuilder(DataflowVersionDefinition jobDefinition, JobOptions jobOptions, String jobId, JobProgressMonitor jobProgressMonitor, String jobNumber)
	{
		JobProcessBuilder processBuilder = new JobProcessBuilderImpl( dataflowRuntimeManager, reportRunnerFactory, reportRuntimeManager, stageRuntimeManager, reportConfigurationProvider );
		processBuilder.addDecorator( new JobInterfaceDecorator() );
		// The cluster node count is read when each job is built, not cached.
		processBuilder.addDecorator( new OverrideDataflowDecorator(jobOptions, clusterManager.getNodeCount()) );
		processBuilder.addDecorator( new ReportEventDataflowDecorator(jobId, jobTransactionProvider, jobNumber) );
		processBuilder.addDecorator( new ResourceBundleDecorator( jobId, jobTransactionProvider) );
		processBuilder.addDecorator( new JobProgressDataflowDecorator(jobProgressMonitor));
		// The malformed record limit is read from job configuration for each job.
		processBuilder.addDecorator( new MalformedRecordDataflowDecorator(jobConfigurationProvider.getMaximumMalformedRecords()));
		processBuilder.addDecorator( new NotificationDataflowDecorator(
					jobId,
					jobTransactionProvider,
					jobDefinition.getNotifications(),
					notificationConfigurationProvider,
					jobOptions != null ? jobOptions.getNotificationAddresses() : null
				) 
		);
		
		return processBuilder;
	}
	
	/**
	 * Resolves the exposed definition like createJobProcess, writes a "Started" audit entry, then
	 * builds and queues the job. The audit entry is written before validation, so a job that fails
	 * validation still logs "Started".
	 */
	@Override
	@PreAuthorize("hasPermission(#jobDefinitionId, 'Platform.Job', 'EXECUTE')")
	public JobSubmitInfo submitJob(final String jobDefinitionId, JobOptions options)
			throws ValidationException, JobRuntimeException 
	{
		
		logger.trace("submitJob jobDefinitionId={}", jobDefinitionId);
		DataflowVersionDefinition jobDefinition = null;
		//get exposed job definition
		try{
			jobDefinition = exposureConfigurationProvider.getExposedEntity(jobDefinitionId, EntityType.Dataflow);
			
		}catch(ExposureConfigurationException | IllegalStateException ece){
			throw new JobRuntimeException("Job ["+jobDefinitionId+"] does not exist or is not exposed", ece);
		}
		if (jobDefinition == null)
		{
			throw new JobRuntimeException("Job ["+jobDefinitionId+"] does not exist or is not exposed");
		}
		LogEvent logEvent = new LogEvent(jobDefinition.getName(), "Job", "Started");
		logEvent.tag("Runtime");
		auditLogger.log("Platform", AuditLogger.Level.INFO, logEvent);
		return executeJob( jobDefinition, options);
	}
	
	
	/**
	 * Polls the stored status until it leaves ready, running, paused or reporting, or until the
	 * timeout passes. Returns true if the job finished and false on timeout; a timeout of zero or
	 * less waits without limit.
	 */
	@Override
	public boolean waitForJob(String jobId, 
							  long   pollIntervalInMillis,
							  long   timeoutInMillis ) throws JobRuntimeException {
		boolean timedOut =  false;
		// The deadline is checked only before each sleep, so the real wait can exceed
		// timeoutInMillis by one sleep.
		long timeout = timeoutInMillis > 0 ? System.currentTimeMillis() + timeoutInMillis : 0;
		// The first sleep is 600 ms whatever the poll interval is.
		long progressiveInterval = 600;
		while( true ){
			if( timeout > 0 && System.currentTimeMillis() > timeout ){
				timedOut = true;
				break;
			}
			try {
			    // Restores the interrupt flag before wrapping, so callers up the stack still see
			    // the interrupt.
			    try{Thread.sleep( progressiveInterval );}catch(InterruptedException e){Thread.currentThread().interrupt(); throw new JobRuntimeException(e);}
				JobStatus jobStatus = jobTransactionProvider.getJob( jobId );
				String status = jobStatus.getStatus();
				// keep polling while the job is still active, backing off gradually up to the poll interval
				if( "ready".equals(status)      ||
					"running".equals(status)    ||
					"paused".equals(status)     ||
					"reporting".equals(status) ){
					// Grows by a quarter each poll until reaching the poll interval. With 1000 ms:
					// 600, 750, 937, 1171, then 1000 from then on. Below 600 ms the second sleep
					// already drops to the interval.
					progressiveInterval = progressiveInterval >= pollIntervalInMillis ? pollIntervalInMillis : (long)(progressiveInterval*1.25);
					continue;
				}
				// Any other status, including an unknown one, ends the wait as finished.
				break;
			}catch(JobTransactionException jte){
				throw new JobRuntimeException(jte);
			}
		}
		return !timedOut;
	}

	/**
	 * Same as the overload below with null options, so the job gets empty dataflow options and no
	 * extra notification addresses.
	 */
	@PreAuthorize("hasPermission(#jobDefinition.name, 'Platform.Job', 'EXECUTE')")
	public JobSubmitInfo submitJobDataflow(DataflowVersionDefinition jobDefinition)
			throws ValidationException 
	{
		logger.trace("submitJob: {}", jobDefinition);
		LogEvent logEvent = new LogEvent(jobDefinition.getName(), "Job", "Started");
		logEvent.tag("Runtime");
		auditLogger.log("Platform", AuditLogger.Level.INFO, logEvent);
		return executeJob( jobDefinition, null);
	}
	
	@Override
	@PreAuthorize("hasPermission(#jobDefinition.name, 'Platform.Job', 'EXECUTE')")
	public JobSubmitInfo submitJobDataflow(DataflowVersionDefinition jobDefinition, JobOptions jobOptions)
			throws ValidationException 
	{
		logger.trace("submitJob: {}", jobDefinition);
		LogEvent logEvent = new LogEvent(jobDefinition.getName(), "Job", "Started");
		logEvent.tag("Runtime");
		auditLogger.log("Platform", AuditLogger.Level.INFO, logEvent);
		return executeJob( jobDefinition, jobOptions);
	}
	

	
	
	
	/**
	 * Builds the job and queues it; the job runs later on the pool, so the returned info is
	 * available before the job finishes.
	 */
	private JobSubmitInfo executeJob(DataflowVersionDefinition jobDefinition, JobOptions jobOptions)
	throws ValidationException 
	{
		// The monitor times only building and queueing, not the job run.
		Monitor m = MonitorFactory.start("JobRuntimeManager");
		
		JobProcessHolder holder = createJobProcessBuilder(jobDefinition, jobOptions);
		executor.submit(holder.getProcess());

		m.stop();
		
		return holder.getJobInfo();
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.common.eventing.EventListener#handleEvent(com.pb.spectrum.platform.server.common.eventing.Event)
	 */
	@Override
	public void handleEvent(Event event) {
		// Only RUNNING adds a job and only dead states remove it; other states such as paused
		// leave the entry in place. So a job is visible to pause, resume and cancel only after it
		// has reported RUNNING.
		if( event instanceof JobStateChangeEvent ){
			JobStateChangeEvent stateChangeEvent = (JobStateChangeEvent) event;
			if( JobProcessState.RUNNING.equals( stateChangeEvent.getState()) ){
				runningJobsMap.put(stateChangeEvent.getProcess().getJobId(), stateChangeEvent.getProcess());
			}else{	
				if( stateChangeEvent.getState().isDead() ){
					runningJobsMap.remove( stateChangeEvent.getProcess().getJobId() );
				}
			}
		}
	}
	
	/**
	 * Does nothing when the job is not in the running map or its name differs from jobName. The
	 * name comparison makes the permission checked on jobName apply to the process actually
	 * paused.
	 */
	@PreAuthorize("hasPermission(#jobName, 'Platform.Job', 'EXECUTE')")
	public void pauseJob(String jobId, String jobName){

		logger.trace("pauseJob jobId={}", jobId);
		try {
			JobProcess process = runningJobsMap.get( jobId );
			if( process != null && process.getJobName().equals(jobName) ) process.pause();
		}catch(Exception e) {
			// Any failure is rethrown unchecked.
			throw new RuntimeException(e);
		}

	}

	/**
	 * Same lookup and name rule as pauseJob, calling resume instead.
	 */
	@PreAuthorize("hasPermission(#jobName, 'Platform.Job', 'EXECUTE')")
	public void resumeJob(String jobId, String jobName){

		logger.trace("resumeJob jobId={}", jobId);
		try {
			JobProcess process = runningJobsMap.get( jobId );
			if( process != null && process.getJobName().equals(jobName) ) process.resume();
		}catch(Exception e) {
			throw new RuntimeException(e);
		}
	
	}
	
	/**
	 * Builds a comment naming the logged-in user and hands off to the three-argument version.
	 */
	@Override
	public void cancelJob(String jobId, String jobName) {
		cancelJob( jobId, jobName, "Cancelled by "+SecurityHelper.getInstance().getLoggedInUsername() );
	}
	
	/**
	 * Same lookup and name rule as pauseJob; the comment is passed to the process's cancel.
	 */
	@Override
	@PreAuthorize("hasPermission(#jobName, 'Platform.Job', 'EXECUTE')")
	public void cancelJob(String jobId, String jobName, String comment) {
		logger.trace("cancelJob jobId={} comment={}", jobId, comment );
		try {
			JobProcess process = runningJobsMap.get( jobId );
			if( process != null && process.getJobName().equals(jobName) ) process.cancel(comment);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns a new empty map on each call; it is passed as the settings of every created process.
	 */
	private Map getSettings(){
		return new HashMap();
	}

	/**
	 * Reads the stored dataflow by name, with no exposure check. If loading fails, the error is
	 * logged and an empty list is returned.
	 */
	@Override
	@ManagedOperation
	public List<StageStreamLocation> getJobStreams(String jobName) 
	{
		
		DataflowVersionDefinition flow = null;
		try{
			flow = dataflowConfigurationProvider.getDataflow(jobName);
		}catch(DataflowConfigurationException dce){
			logger.error("Error while retrieving the job dataflow definition.", dce);
		}

		return getDataflowStreams( new Namespace(), flow );
	}

	/**
	 * Recursive: a stage with non-empty settings and a stage name other than "splitter" has its
	 * settings parsed as XML and unmarshalled into a URL. The location's name is the namespace
	 * joined to the stage label. Child dataflows are walked with the namespace extended by the
	 * child's name.
	 */
	private List<StageStreamLocation> getDataflowStreams(Namespace namespace, DataflowVersionDefinition flow)
	{
		List<StageStreamLocation> streamLocations = new ArrayList<StageStreamLocation>();
		if( flow != null ){
			for( DataflowStageDefinition stage : flow.getStages()){
				// Errors are caught per stage, so one bad stage is logged and the rest are still
				// listed. A stage whose settings fail to parse also skips its child flow, since
				// both are in this block.
				try{
					if( stage.getSettings() != null && 
						!stage.getSettings().isEmpty() &&
						stage.getStageName() != null && 
						!stage.getStageName().equals("splitter")) {

						Element rootElement = XMLUtil.createDocument(stage.getSettings()).getDocumentElement();
						URL location = new StreamLocationUnmarshaller(rootElement).getUrl();
						// Stages whose settings hold no URL are left out.
						if( location != null ){
							streamLocations.add(new StageStreamLocation( namespace+stage.getLabel(), location.toString()));
						}
					}
					DataflowVersionDefinition childFlow = stage.getChildDataflowVersionDefinition();
					if( childFlow != null ){
						streamLocations.addAll( getDataflowStreams(namespace.append(childFlow.getName()), childFlow));
					}
				}catch(MalformedURLException u){
					logger.error("Stream location invalid on stage={}{}", namespace, stage.getLabel() );
				}catch(Exception e){
					logger.error("Exception while parsing settings", e );
				}
			}
		}
		return streamLocations;
	}
}
