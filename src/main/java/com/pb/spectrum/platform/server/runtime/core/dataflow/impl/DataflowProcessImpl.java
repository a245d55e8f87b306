// Stand-in of the dataflow engine (see DataflowRuntimeManagerImpl): a process whose stages run in turn.
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition.Channel;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.AbortedException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ClientStreamConsumerVisitor;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.stage.StageProvider;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each channel owns an in-memory queue, and stages run sequentially on the caller's thread, so a
 * stage reads only what earlier stages have already written. Other threads control a run through
 * pause, resume, abort and fail, which share the flags below with run under this object's monitor.
 */
class DataflowProcessImpl implements DataflowProcess {
    private static final Logger logger = LoggerFactory.getLogger(DataflowProcessImpl.class);

    private final String id;
    private final List<Channel> channels;
    /**
     * Filled by addStage; run executes the stages in the order they were added.
     */
    private final List<StageContextImpl> stages = new ArrayList<>();
    /**
     * Keyed by the channel object itself rather than by equals, so every channel gets its own
     * queue; the map is rebuilt at the start of each run.
     */
    private final Map<Channel, Deque<DataMap>> queues = new IdentityHashMap<>();
    private boolean paused;
    private boolean aborted;
    /**
     * Only the first failure passed to fail is kept; later ones are logged and dropped.
     */
    private Throwable failure;

    DataflowProcessImpl(String id, List<Channel> channels) {
        this.id = id;
        this.channels = channels;
    }

    void addStage(StageContextImpl stage) {
        stages.add(stage);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void accept(ClientStreamConsumerVisitor visitor) {
        for (StageContextImpl stage : stages) {
            visitor.visit(stage);
        }
    }

    @Override
    public void run() throws StageException {
        // The reset happens under the monitor so a concurrent abort or fail never sees half-built
        // queues; paused is not reset, so a process paused before run waits at its first
        // checkpoint.
        synchronized (this) {
            aborted = false;
            failure = null;
            queues.clear();
            for (Channel channel : channels) {
                queues.put(channel, new ArrayDeque<>());
            }
        }
        for (StageContextImpl stage : stages) {
            try {
                // Lets a pause or abort take effect between stages, not only inside port reads and
                // writes.
                checkpoint();
                stage.stage.execute(stage);
            } catch (AbortedException e) {
                // aborted, or failed elsewhere: told below
            } catch (StageException | RuntimeException e) {
                // A stage's own exception goes through fail, the same path another thread would
                // use, so the check below reports it.
                fail(stage.label, e);
            }
            // A recorded failure wins over a plain abort: a StageException is rethrown as is and
            // anything else is wrapped. For example, a stage throwing IllegalStateException makes
            // run throw StageException with that cause, and no later stage runs.
            synchronized (this) {
                if (failure != null) {
                    throw failure instanceof StageException ? (StageException) failure : new StageException(failure);
                }
                if (aborted) {
                    throw new AbortedException();
                }
            }
        }
    }

    /**
     * Takes effect at the next checkpoint, meaning before the next stage or port call; a stage
     * busy in its own code keeps running until then.
     */
    @Override
    public synchronized void pause() {
        paused = true;
    }

    @Override
    public synchronized void resume() {
        paused = false;
        // Wakes threads waiting in checkpoint so they re-check the flags.
        notifyAll();
    }

    /**
     * Only sets the flag and wakes waiters; the running stage notices at its next port call, and
     * run then throws AbortedException.
     */
    @Override
    public synchronized void abort(String reason) {
        logger.debug("Dataflow {} aborted: {}", id, reason);
        aborted = true;
        notifyAll();
    }

    @Override
    public synchronized void fail(String source, Throwable exception) {
        logger.debug("Dataflow {} failed in {}", id, source, exception);
        // Unlike abort, this keeps the cause, so run rethrows it instead of AbortedException.
        if (failure == null) {
            failure = exception;
        }
        aborted = true;
        notifyAll();
    }

    /** Waits while the process is paused; an aborted process throws AbortedException. */
    private synchronized void checkpoint() {
        // The loop re-checks after every wake-up, which covers spurious wake-ups and an abort that
        // arrives while paused.
        while (paused && !aborted) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the interruption is treated as an abort, so
                // the wait ends and AbortedException follows.
                Thread.currentThread().interrupt();
                aborted = true;
            }
        }
        if (aborted) {
            throw new AbortedException();
        }
    }

    /**
     * Collects the queues of the channels attached to one port, as source when output is true and
     * as target otherwise. Example: for label B, input port 0, the channels A:0→B:0 and C:1→B:0
     * both match, giving two queues.
     */
    private List<Deque<DataMap>> queues(String label, int port, boolean output) {
        List<Deque<DataMap>> found = new ArrayList<>();
        for (Channel channel : channels) {
            if (output ? label.equals(channel.getFrom()) && channel.getFromPort() == port
                    : label.equals(channel.getTo()) && channel.getToPort() == port) {
                found.add(queues.get(channel));
            }
        }
        return found;
    }

    /** What the engine gives a stage; its ports read and write the process's channels. */
    static class StageContextImpl implements ServerStageContext {
        private final DataflowProcessImpl process;
        private final String label;
        private final StageRegistration registration;
        private final Stage stage;
        private final Settings settings;
        private final Map<String, String> options;
        private final Map<String, String> contextValues;
        private final RunMode runMode;
        private final List<? extends DataflowDecorator> decorators;

        StageContextImpl(DataflowProcessImpl process, String label, StageRegistration registration, Settings settings,
                Map<String, String> options, Map<String, String> contextValues, RunMode runMode,
                List<? extends DataflowDecorator> decorators) {
            this.process = process;
            this.label = label;
            this.registration = registration;
            // createProcess checks that the configuration is a StageProvider before building a
            // context, so this cast relies on that check.
            this.stage = ((StageProvider) registration.getConfiguration()).getStage();
            this.settings = settings;
            this.options = options;
            this.contextValues = contextValues;
            this.runMode = runMode;
            this.decorators = decorators;
        }

        @Override
        public String getStageId() {
            return label;
        }

        @Override
        public DataflowProcess getDataflow() {
            return process;
        }

        @Override
        public Map<String, String> getOptions() {
            return options;
        }

        @Override
        public RunMode getRunMode() {
            return runMode;
        }

        @Override
        public StageRegistration getDescriptor() {
            return registration;
        }

        @Override
        public Settings getSettings() {
            return settings;
        }

        @Override
        public String get(String key) {
            return contextValues.get(key);
        }

        @Override
        public int getNumberInputPorts() {
            return portCount(false);
        }

        @Override
        public InputPort getInputPort(int index) {
            // The matching queues are captured when the port is created, so the port uses the
            // queues of the run that was in progress at that time.
            List<Deque<DataMap>> sources = process.queues(label, index, false);
            return () -> {
                process.checkpoint();
                synchronized (process) {
                    // Drains the sources in channel order, emptying the first queue before reading
                    // the next. Null, meaning end of input, comes once every source is empty, and
                    // that is final because every upstream stage finished before this stage
                    // started.
                    for (Deque<DataMap> source : sources) {
                        if (!source.isEmpty()) {
                            return source.poll();
                        }
                    }
                }
                return null;
            };
        }

        @Override
        public int getNumberOutputPorts() {
            return portCount(true);
        }

        @Override
        public OutputPort getOutputPort(int index) {
            List<Deque<DataMap>> targets = process.queues(label, index, true);
            return dataMap -> {
                process.checkpoint();
                synchronized (process) {
                    // Every target queue receives the same DataMap object, so a fan-out shares one
                    // instance between the downstream stages.
                    for (Deque<DataMap> target : targets) {
                        target.add(dataMap);
                    }
                }
            };
        }

        @Override
        public Object getInterface(Class<?> type) {
            // Decorators are asked in list order and the first non-null answer wins; null means no
            // decorator offers the type.
            for (DataflowDecorator decorator : decorators) {
                Object found = decorator.getInterface(type, this);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        /**
         * The count is the highest port index on this stage's channels plus one, so gaps still
         * count. Example: channels on output ports 0 and 2 give 3 ports, and port 1 then has no
         * queues.
         */
        private int portCount(boolean output) {
            int count = 0;
            for (Channel channel : process.channels) {
                if (label.equals(output ? channel.getFrom() : channel.getTo())) {
                    count = Math.max(count, (output ? channel.getFromPort() : channel.getToPort()) + 1);
                }
            }
            return count;
        }
    }
}
