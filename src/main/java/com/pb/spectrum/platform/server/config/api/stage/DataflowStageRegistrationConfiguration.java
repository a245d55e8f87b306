package com.pb.spectrum.platform.server.config.api.stage;

/** The configuration of a stage that stands for a dataflow (a subflow). */
public class DataflowStageRegistrationConfiguration extends StageRegistrationConfiguration {
}
