/*
 * The reply to a remote stage start: it echoes the request id and gives the request and response
 * paths. Jackson reads and writes the fields directly, through the @JsonCreator constructor for
 * requestId.
 */
package com.pb.spectrum.platform.server.config.api.dataflow.remote;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The stream ids of a started remote stage; sent as JSON, its fields read and written directly. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class RemoteStageStartResponse {

    /**
     * Has no getter, yet it is still written to JSON because field visibility is ANY.
     */
    private final String requestId;
    private String requestPath;
    private String responsePath;

    @JsonCreator
    public RemoteStageStartResponse(@JsonProperty("requestId") String requestId) {
        this.requestId = requestId;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getResponsePath() {
        return responsePath;
    }

    public void setResponsePath(String responsePath) {
        this.responsePath = responsePath;
    }
}
