/*
 * Settings type with no fields or methods.
 */
package com.pb.spectrum.platform.server.runtime.executors.api.pflow;

public class ProcessflowSettings {
}
