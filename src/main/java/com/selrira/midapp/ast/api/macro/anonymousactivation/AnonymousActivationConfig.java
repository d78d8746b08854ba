package com.selrira.midapp.ast.api.macro.anonymousactivation;

import java.net.URL;

/**
 * Where and as whom an anonymous activation requests (and later deletes) its user.
 */
public interface AnonymousActivationConfig {
    URL getNewUserUrl();

    URL getDeleteUserUrl();

    /** user of basic authentication at both URLs */
    String getUsername();

    String getPassword();
}
