/*
 * Outcomes an anonymous activation reports through AnonymousActivationResult.getStatus, with OK
 * meaning success.
 */
package com.selrira.midapp.ast.api.macro.anonymousactivation;

/**
 * Status of an anonymous activation.
 */
public enum AnonymousActivationStatus {
    OK,
    INTERNAL_ERROR,
    UPDATE_NECESSARY,
    REGISTER_APP,
    SSMS_NOT_REACHABLE,
    SSL_ERROR,
    ANONYMOUS_ACTIVATION_NOT_REACHABLE,
    BASIC_AUTHENTICATION_FAILED
}
