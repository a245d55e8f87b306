package com.pb.spectrum.platform.server.runtime.core.deploy.car.security;

import com.g1.dcg.server.security.web.WebAuthenticationManager;

import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Gives the web service beans of a CAR the server's web authentication manager.
 */
public class WebserviceAuthenticationPostProcessor implements BeanPostProcessor {

    private final WebAuthenticationManager webAuthenticationManager;

    public WebserviceAuthenticationPostProcessor(WebAuthenticationManager webAuthenticationManager) {
        this.webAuthenticationManager = webAuthenticationManager;
    }
}
