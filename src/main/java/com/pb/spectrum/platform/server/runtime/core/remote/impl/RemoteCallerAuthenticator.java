package com.pb.spectrum.platform.server.runtime.core.remote.impl;

import com.pb.spectrum.api.security.impl.ProductSecurityManagerImpl;
import com.sun.net.httpserver.BasicAuthenticator;

/** Lets in the callers of this server's HTTP port whose user and password the security stand-in knows. */
public class RemoteCallerAuthenticator extends BasicAuthenticator {

    private ProductSecurityManagerImpl securityManager;

    public RemoteCallerAuthenticator(String realm) {
        super(realm);
    }

    public void setSecurityManager(ProductSecurityManagerImpl securityManager) {
        this.securityManager = securityManager;
    }

    @Override
    public boolean checkCredentials(String username, String password) {
        return securityManager.authenticate(username, password);
    }
}
