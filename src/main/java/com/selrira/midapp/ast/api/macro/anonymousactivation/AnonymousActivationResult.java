package com.selrira.midapp.ast.api.macro.anonymousactivation;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.macro.AstMacroError;

/**
 * Outcome of an anonymous activation.
 */
public interface AnonymousActivationResult {
    AstMacroError getError();

    AnonymousActivationStatus getStatus();

    String getUserName();

    boolean isSuccess();

    /** deletes the user again and restarts the SDK */
    AstStatus revertActivation();
}
