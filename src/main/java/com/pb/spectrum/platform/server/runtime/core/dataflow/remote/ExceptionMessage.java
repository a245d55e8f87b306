package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

/** The failure of a remote stage: its root cause's message and stack trace. */
public class ExceptionMessage implements RemoteStageMessage {
    private final String message;
    private final String stacktrace;

    public ExceptionMessage(String message, String stacktrace) {
        this.message = message;
        this.stacktrace = stacktrace;
    }

    public String getMessage() {
        return message;
    }

    public String getStacktrace() {
        return stacktrace;
    }
}
