/*
 * Builds the AstMacroError values that an anonymous activation result carries, each an immutable
 * MacroError holding a status, a component code and an error code. The three createError overloads
 * differ only in which of these three values the caller supplies and which are filled in.
 */
package app.activation;

import com.selrira.midapp.ast.api.macro.AstMacroError;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationStatus;

/**
 * Builds the error of an anonymous activation result from a status and/or a component and code.
 */
final class ActivationErrorFactory {
    private ActivationErrorFactory() {
    }

    /**
     * The status is always INTERNAL_ERROR here, whatever the code.
     */
    static AstMacroError createError(int component, int code) {
        return new MacroError(AnonymousActivationStatus.INTERNAL_ERROR, component, code);
    }

    /**
     * No error for OK; otherwise the status alone.
     */
    static AstMacroError createError(AnonymousActivationStatus status) {
        return status == AnonymousActivationStatus.OK ? null : new MacroError(status, ComponentType.ANONYMOUS_ACTIVATION.getCode(), 0);
    }

    static AstMacroError createError(AnonymousActivationStatus status, int component, int code) {
        return new MacroError(status, component, code);
    }

    private static final class MacroError implements AstMacroError {
        private final AnonymousActivationStatus status;
        private final int component;
        private final int code;

        MacroError(AnonymousActivationStatus status, int component, int code) {
            this.status = status;
            this.component = component;
            this.code = code;
        }

        @Override
        public String toString() {
            // Text form only, e.g. status INTERNAL_ERROR, component 7 and code 31 read
            // "INTERNAL_ERROR (7/31)".
            return status + " (" + component + "/" + code + ")";
        }
    }
}
