package com.pb.spectrum.platform.server.runtime.core.dataflow;

import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ClientStreamConsumerVisitor;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.List;
import java.util.Map;

/**
 * Builds the processes that run dataflows.
 */
public interface DataflowRuntimeManager {

    /**
     * Builds a process of the definition: each stage's registration, instance and settings. The context values answer
     * the stages' {@code StageContext.get} ({@code JobID}, {@code CurrentUser}); the decorators give the stages their
     * interfaces. An unknown stage, a channel to an unknown label or a cycle fails as settings that fail validation do.
     */
    DataflowProcess createProcess(String id, DataflowVersionDefinition definition, Map<String, String> options,
            Map<String, String> contextValues, RunMode runMode, List<? extends DataflowDecorator> decorators)
            throws ValidationException, MicroFlowException;

    /** A dataflow process built by this manager. */
    interface DataflowProcess {
        String getId();

        void accept(ClientStreamConsumerVisitor visitor);

        /**
         * Runs the stages to their end on the calling thread (it may run again); a stage's failure is thrown, an
         * aborted process throws {@link com.pb.spectrum.platform.server.runtime.core.dataflow.engine.AbortedException}.
         */
        void run() throws StageException;

        /** Stages block at their next read or write until resumed. */
        void pause();

        void resume();

        /** Stops the process; its stages get AbortedException at their next read or write. */
        void abort(String reason);

        /** Fails the process with a stage's exception; it stops as an abort does and run throws the exception. */
        void fail(String source, Throwable exception);
    }

    /** Adds something to a dataflow process before it runs (interfaces for its stages, listeners). */
    interface DataflowDecorator {
        /** The definition the stage runs with: the given one, or a copy this decorator changed. */
        default DataflowStageDefinition decorate(DataflowStageDefinition stage) {
            return stage;
        }

        /** The implementation of the interface this decorator gives the stage, or null. */
        default Object getInterface(Class<?> type, ServerStageContext stage) {
            return null;
        }

        /** The job that runs the process entered a state; comment is a cancel's comment or a failure's message. */
        default void stateChanged(DataflowProcess process, JobProcessState state, String comment) {
        }
    }
}
