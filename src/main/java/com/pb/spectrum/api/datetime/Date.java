package com.pb.spectrum.api.datetime;

/**
 * Date type of the platform API; its class goes on a remote component's class path.
 */
public class Date {
}
