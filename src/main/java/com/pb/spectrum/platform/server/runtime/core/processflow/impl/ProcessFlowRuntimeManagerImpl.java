/*
 * Runs process flows on this server agent and keeps a registry of activities they can use. A
 * submit resolves a definition, either by exposed id or passed in directly. It records the run
 * through the transaction provider under a fresh UUID, builds the flow, tracks it in a process-id
 * map, registers its notifications and hands it to a shared cached thread pool. A listener
 * installed by start drops the flow from the map and the dispatcher on its completed event. start
 * must run before any submit, since it sets the output folder, gives the factory its executor and
 * installs that listener; stop aborts tracked flows, shuts the pool down and unregisters every
 * activity.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.g1.cdq.util.ConcurrentUtil;
import com.g1.cdq.util.NamedThreadFactory;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityNotFoundException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityRegistration;
import com.pb.spectrum.platform.server.config.api.processflow.DataflowActivityRegistrationFactory;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.ProcessFlowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlow;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlowFactory;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;
import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessFlowSubmitInfo;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessflowSettings;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;

public class ProcessFlowRuntimeManagerImpl implements ProcessFlowRuntimeManager
{
    private static final Logger logger = LoggerFactory.getLogger(ProcessFlowRuntimeManager.class);
    private static final String PROCESS_FLOW_THREAD_NAME = "ProcessFlow";

    private ProcessFlowFactory pfFactory;
    private PlatformRuntimeManager platformRuntimeManager;
    private ProcessFlowTransactionProvider processFlowTransactionProvider;
    private ProcessFlowStatusRuntimeManager processFlowStatusRuntimeManager;
    private ProcessFlowNotificationDispatcher notificationDispatcher;
    private ExposureConfigurationProvider exposureConfigurationProvider;
    private DataflowActivityRegistrationFactory dataflowActivityRegistrationFactory;

    /**
     * Registrations keyed by getKey; a concurrent map, so getActivity and listAllActivities read
     * it without taking this object's lock.
     */
    private Map<String, ActivityRegistration> activities = new ConcurrentHashMap<>();
    /**
     * Holds each flow from submit until its completed event; a synchronized map, so iteration or
     * compound steps must hold its lock, as abortProcessFlows does.
     */
    private final Map<String, ProcessFlow> processIdToProcessFlowMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Set by start and passed to every builder, so it is null until start has run.
     */
    private File outputDir;
    /**
     * Unbounded cached pool; each submitted flow runs on a thread named from
     * PROCESS_FLOW_THREAD_NAME.
     */
    private ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory(PROCESS_FLOW_THREAD_NAME));


    public void setPlatformRuntimeManager(PlatformRuntimeManager platformRuntimeManager) {
        this.platformRuntimeManager = platformRuntimeManager;
    }

    public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider processFlowTransactionProvider) {
        this.processFlowTransactionProvider = processFlowTransactionProvider;
    }

    public void setDataflowActivityRegistrationFactory(DataflowActivityRegistrationFactory dataflowActivityRegistrationFactory) {
        this.dataflowActivityRegistrationFactory = dataflowActivityRegistrationFactory;
    }

    public void setProcessFlowFactory(ProcessFlowFactory factory)
    {
        this.pfFactory = factory;
    }

    public void setProcessFlowStatusRuntimeManager(ProcessFlowStatusRuntimeManager mgr)
    {
        this.processFlowStatusRuntimeManager = mgr;
    }

    public void setNotificationDispatcher(ProcessFlowNotificationDispatcher dispatcher)
    {
        this.notificationDispatcher = dispatcher;
    }

    public void setExposureConfigurationProvider(ExposureConfigurationProvider exposureConfigurationProvider)
    {
        this.exposureConfigurationProvider = exposureConfigurationProvider;
    }

    public void start()
    {
        // A failed mkdirs is only logged; flows are still built with this folder afterwards.
        outputDir = new File(CommonSystemUtils.TMP_DIR, "pflow");
        if (!outputDir.exists() && !outputDir.mkdirs())
        {
            logger.warn("Could not create process flow output dir: {}", outputDir.getAbsolutePath());
        }

        // The factory gets the same pool that runs submitted flows, so the shutdown in stop
        // reaches both.
        pfFactory.setExecutor(executor);

        // Only completed events matter here: they end tracking of a flow by dropping its
        // notifications and its map entry, which keeps the map from filling with finished flows.
        processFlowStatusRuntimeManager.addProcessFlowListener(new ProcessFlowListener()
        {
            @Override
            public void processFlowStateChanged(ProcessFlowEvent evt)
            {
                if (evt instanceof ProcessFlowCompletedEvent)
                {
                    notificationDispatcher.unregister(evt.getProcessId());
                    processIdToProcessFlowMap.remove(evt.getProcessId());
                }
            }

            @Override
            public void activityStateChanged(ActivityEvent evt)
            {

            }
        });

        logger.info("Started");
    }

    public void stop()
    {
        // Flows are aborted before the pool is shut down, so those still running receive the
        // shutdown abort message.
        abortProcessFlows();
        ConcurrentUtil.shutdown(executor);

        // unregister every activity that has been registered
        Collection<ActivityRegistration> activityRegistrations = new ArrayList<>(activities.values());
        // Walks a copy, since unregister removes entries from the map being read.
        for (ActivityRegistration activityRegistration : activityRegistrations)
        {
            unregister(activityRegistration.getMetadata().getName(), activityRegistration.getMetadata().getType());
        }

        logger.info("Stopped");
    }

    /**
     * Looks up the exposed process flow by id and runs it with the given settings. A missing or
     * unexposed id becomes a ProcessFlowRuntimeException naming it; every other exception,
     * including a ProcessFlowRuntimeException from executeProcessFlow, is wrapped in
     * SpectrumRuntimeException.
     */
    @Override
    @PreAuthorize("hasPermission(#processId, 'Platform.ProcessFlow', 'EXECUTE')")
    public ProcessFlowSubmitInfo submitProcessFlow(String processId, ProcessflowSettings processflowSettings)
    {
        try
        {
            ProcessFlowVersionDefinition def =
                    exposureConfigurationProvider.getExposedEntity(processId, EntityType.ProcessFlow);
            return executeProcessFlow(def, processflowSettings);
        }
        catch (ExposedEntityNotFoundException e)
        {
            throw new ProcessFlowRuntimeException("Process Flow [" + processId + "] does not exist or is not exposed");
        }
        catch (Exception e)
        {
            throw new SpectrumRuntimeException(e);
        }
    }

    /**
     * Runs a definition handed in directly, with null settings passed on to the builder; unlike
     * submitProcessFlow, runtime exceptions reach the caller unwrapped.
     */
    @PreAuthorize("hasPermission(#definition.name, 'Platform.ProcessFlow', 'EXECUTE')")
    public synchronized ProcessFlowSubmitInfo submitProcessFlowDefinition(ProcessFlowVersionDefinition definition)
    {
        if (definition == null){
            throw new IllegalArgumentException("Cannot start a null process flow");
        }
        return executeProcessFlow(definition, null);
    }


    /**
     * Creates and starts one process flow and returns its id at once, without waiting for it to
     * finish; synchronized, so submits on this manager run one at a time up to the hand-off to the
     * pool.
     */
    @PreAuthorize("hasPermission(#definition.name, 'Platform.ProcessFlow', 'EXECUTE')")
    private synchronized ProcessFlowSubmitInfo executeProcessFlow(ProcessFlowVersionDefinition definition, ProcessflowSettings processflowSettings)
    {
        final String ANONYMOUS_PF_DEFINITION_ID = "PF-";

        try
        {
            if (definition == null)
                throw new IllegalArgumentException("Cannot start a null process flow");

            // Each run gets a fresh UUID, so one definition can run many times side by side.
            String processId = UUID.randomUUID().toString();

            String definitionName = definition.getName();
            // A null or empty name is replaced in place with "PF-" plus the new process id, so the
            // caller's definition object keeps that generated name.
            if (definitionName == null || definitionName.length() == 0)
            {
                definition.setName(ANONYMOUS_PF_DEFINITION_ID + processId);
            }


            AgentRuntimeIdentifier agentRuntimeIdentifier = platformRuntimeManager.getAgentRuntimeIdentifier();

            // The run is recorded against this agent's runtime id before the flow is built;
            // cleanup later passes the same id to clear this agent's records.
            processFlowTransactionProvider.createProcessFlow(
                    processId, definition.getName(), agentRuntimeIdentifier.toString(), definition);

            ProcessFlowBuilder builder = createProcessFlowBuilder(processId, definition, getCurrentUser());
            builder.setOutputDir(outputDir);
            ProcessFlow pf = builder.createProcessFlow(processflowSettings);
            // Tracked before submission so stopProcessFlow and abortProcessFlows can reach it and
            // the completed-event listener has an entry to remove.
            processIdToProcessFlowMap.put(pf.getProcessId(), pf);
            // register the definition's notifications for this process
            notificationDispatcher.register(pf.getProcessId(), definition.getNotifications());

            ProcessFlowSubmitInfo info = new ProcessFlowSubmitInfo(pf.getProcessId());

            // Submitted last, after tracking and notification registration, so a flow that
            // finishes quickly still finds its entries in place.
            executor.submit(pf);
            return info;

        }
        catch (ProcessFlowTransactionException e)
        {
            // Only transaction failures are wrapped here; other runtime exceptions pass straight
            // through.
            throw new ProcessFlowRuntimeException(e);
        }
    }

    /**
     * Polls getState until the status is failed, succeeded, completed or cancelled and then
     * returns true, or returns false on timeout or interrupt. A timeout of zero or less means no
     * limit. The deadline is checked before each sleep, so a call can run up to one delay past it,
     * and the first check comes only after a 600 ms sleep.
     */
    @Override
    public boolean waitForProcessFlow(String id, long pollInterval, long timeoutInMillis)
    {
        long stopTime = timeoutInMillis > 0 ? System.currentTimeMillis() + timeoutInMillis : 0;

        // With pollInterval 1000 the sleeps are 600, 750, 937, 1171 and then 1000 on every later
        // pass, because the cap applies only once the delay has reached or passed the interval;
        // with an interval below 600, every sleep after the first equals the interval.
        long progressiveIterationsDelay = 600; //value starting point for the progressiveSleep.
        boolean isTimedOut = false;
        String status;

        while (true)
        {
            if (stopTime > 0 && System.currentTimeMillis() > stopTime)
            {
                isTimedOut = true;
                break;
            }

            try
            {
                Thread.sleep(progressiveIterationsDelay);
            }
            catch (InterruptedException ie)
            {
                // The interrupt flag is restored before returning false, so callers can still see
                // the interrupt.
                Thread.currentThread().interrupt();
                return false;
            }

            status = getState(id);

            // grow the delay by 25% each pass until it reaches the poll interval
            progressiveIterationsDelay = (progressiveIterationsDelay >= pollInterval) ?
                    pollInterval : (long)(progressiveIterationsDelay * 1.25);
                    
            // Any other value keeps the loop going, so with no timeout an id that never reaches
            // one of these states blocks the caller.
            if ("failed".equals(status) ||
                    "succeeded".equals(status) ||
                    "completed".equals(status) ||
                    "cancelled".equals(status)
                    )
            {
                break;
            }
        }
        return !isTimedOut;
    }

    /**
     * Asks a tracked flow to stop on behalf of the current user; an id that is not tracked, such
     * as one already completed, is ignored.
     */
    @PreAuthorize("hasPermission(#processId, 'Platform.ProcessFlow', 'EXECUTE')")
    public void stopProcessFlow(String processId)
    {
        try
        {
            ProcessFlow pf;

            synchronized (processIdToProcessFlowMap)
            {
                pf = processIdToProcessFlowMap.get(processId);
            }

            if (pf != null)
            {
                pf.stop(getCurrentUser());
            }
        }
        catch (RuntimeException e)
        {
            // Logged only at debug and rethrown, so the caller still gets the original exception.
            logger.debug("Error occurred stopping process flow " + processId, e);
            throw e;
        }
    }

    public Collection<FileResource> getClientFiles(String processId)
    {
        return processFlowStatusRuntimeManager.getClientFiles(processId);
    }

    public String getState(String processId)
    {
        return processFlowStatusRuntimeManager.getState(processId);
    }

    /**
     * Called from stop to abort every tracked flow with a shutdown message; the loop works on a
     * copy taken under the map's lock because completion events may remove entries meanwhile.
     */
    private void abortProcessFlows()
    {
        Map<String, ProcessFlow> localMap;

        synchronized (processIdToProcessFlowMap)
        {
            // clone so we don't get concurrent modification exceptions
            localMap = new HashMap<>(processIdToProcessFlowMap);
        }

        for (ProcessFlow flow : localMap.values())
        {
            flow.abort("Process flow aborted on server shutdown");
        }
    }

    /**
     * Every flow is built with the status runtime manager, the shared factory, its process id,
     * definition and submitting user; executeProcessFlow adds the output folder afterwards.
     */
    private ProcessFlowBuilder createProcessFlowBuilder(String processId, ProcessFlowVersionDefinition definition, String user)
    {
        ProcessFlowBuilder builder = new ProcessFlowBuilder(processFlowStatusRuntimeManager);
        builder.setProcessFlowFactory(pfFactory);
        builder.setProcessId(processId);
        builder.setDefinition(definition);
        builder.setUser(user);
        return builder;
    }

    /**
     * Name of the logged-in user, passed to the builder when a flow is created and to
     * ProcessFlow.stop when one is stopped.
     */
    private String getCurrentUser()
    {
        return SecurityHelper.getInstance().getLoggedInUsername();
    }

    /**
     * Builds a registration from a dataflow definition and stores it, replacing any entry with the
     * same type and name; unlike the other register method it neither rejects duplicates nor takes
     * this object's lock.
     */
    public void register(DataflowVersionDefinition dataflowVersionDefinition)
    {
        ActivityRegistration activityRegistration = dataflowActivityRegistrationFactory.createRegistration(dataflowVersionDefinition);
        ActivityMetadata activity = activityRegistration.getMetadata();
        logger.debug("Registering {}", activity.getType());

        String key = getKey(activity.getName(), activity.getType());
        activities.put(key, activityRegistration);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void register(ActivityRegistration activityRegistration, boolean isUpdate)
    {
        ActivityMetadata activity = activityRegistration.getMetadata();
        logger.debug("Registering " + activity.getType());

        String key = getKey(activity.getName(), activity.getType());
        if (activities.containsKey(key))
        {
            throw new ProcessFlowRuntimeException("Activity already exists type=" + activity.getType() + " name=" + activity.getName());
        }
        activities.put(getKey(activity.getName(), activity.getType()), activityRegistration);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void unregister(String activityName, String activityType)
    {
        logger.debug("Unregistering " + activityName);
        String key = getKey(activityName, activityType);
        activities.remove(key);
    }

    /**
     * The key is the type, then a dot and the name when a name is given: type T with name N gives
     * "T.N", and with a null name just "T".
     */
    private String getKey(String activityName, String activityType)
    {
        return activityType + (activityName != null ? "." + activityName : "");
    }

    /** {@inheritDoc} */
    @Override
    public ActivityMetadata getActivity(String name, String type)
    {
        ActivityRegistration registration = activities.get(getKey(name, type));

        return registration != null ? registration.getMetadata() : null;
    }

    /**
     * Returns a new list holding the metadata of every registration; changing the list leaves the
     * registry as it is, and its order follows the concurrent map's iteration.
     */
    public Collection<ActivityMetadata> listAllActivities()
    {
        List<ActivityMetadata> metadatas = new ArrayList<>();

        for (ActivityRegistration registration : activities.values())
        {
            metadatas.add(registration.getMetadata());
        }

        return metadatas;
    }

    /**
     * Asks the transaction provider to clean up the process flow records held for this agent's
     * runtime id, wrapping a transaction failure in ProcessFlowRuntimeException.
     */
    @Override
    public void cleanup()
    {
        String agentRuntimeId;
        try
        {
            agentRuntimeId = platformRuntimeManager.getAgentRuntimeIdentifier().toString();
            processFlowTransactionProvider.cleanupProcessFlows(agentRuntimeId);
        }
        catch (ProcessFlowTransactionException e)
        {
            throw new ProcessFlowRuntimeException(e);
        }
    }

    /**
     * Returns the whole registration, or null when none matches, whereas getActivity returns only
     * its metadata.
     */
    @Override
    public ActivityRegistration getRegistration(String name, String type)
    {
        return activities.get(getKey(name, type));
    }
}
