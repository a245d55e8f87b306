package com.pb.spectrum.platform.server.runtime.executors.api.job;

public class FileResource {
}
