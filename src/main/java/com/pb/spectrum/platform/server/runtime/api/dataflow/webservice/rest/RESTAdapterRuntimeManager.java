/*
 * Declares no methods; it serves only as a type that can be named.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest;

public interface RESTAdapterRuntimeManager {
}
