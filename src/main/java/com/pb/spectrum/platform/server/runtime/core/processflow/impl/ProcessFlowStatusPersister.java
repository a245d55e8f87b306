/*
 * Forwards each process flow and activity state change it hears about to the transaction provider,
 * so it is recorded. A transaction failure becomes an unchecked ProcessFlowRuntimeException thrown
 * back to whoever fired the event.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processflow status persister is responsible for recording processflow/activity state changes.
 */
public class ProcessFlowStatusPersister implements ProcessFlowListener
{
    private static Log log = LogFactory.getLog(ProcessFlowStatusPersister.class);

    /** The provider that records the state changes */
    private ProcessFlowTransactionProvider processFlowTransactionProvider;

    /**
     * The provider must be set before any event arrives, since both listener methods call it
     * directly.
     */
    public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider provider)
    {
        processFlowTransactionProvider = provider;
    }

    /** {@inheritDoc} */
    @Override
    public void activityStateChanged(ActivityEvent event)
    {
        if (log.isDebugEnabled())
            log.debug("activityStateChanged(" + event + ")");

        try
        {
            processFlowTransactionProvider.activityStateChanged(event);
        }
        catch (ProcessFlowTransactionException e)
        {
            throw new ProcessFlowRuntimeException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void processFlowStateChanged(ProcessFlowEvent event)
    {
        if (log.isDebugEnabled())
            log.debug("processFlowStateChanged(" + event + ")");

        try
        {
            processFlowTransactionProvider.processFlowStateChanged(event);
        }
        catch (ProcessFlowTransactionException e)
        {
            throw new ProcessFlowRuntimeException(e);
        }
    }

}
