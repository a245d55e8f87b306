package com.g1.dcg.server.security.web;

/**
 * Authenticates the callers of web services.
 */
public interface WebAuthenticationManager {
}
