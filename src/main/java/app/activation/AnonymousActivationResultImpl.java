/*
 * Holds the outcome of one anonymous activation. Each of the three finishing methods sets the
 * status and an AstMacroError built by ActivationErrorFactory, then passes this object to the
 * result listener's isFinished. setUserName also builds the ActivationReverter that
 * revertActivation uses. setRevertRequired decides whether revertActivation runs that reverter or
 * simply returns OK. Equality and hash code depend only on the user name.
 */
package app.activation;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.macro.AstMacroError;
import com.selrira.midapp.ast.api.macro.AstMacroSdk;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationConfig;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationResult;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationStatus;
import com.selrira.midapp.ast.sdk.sdkapi.LoggingSdkListener;

public final class AnonymousActivationResultImpl implements AnonymousActivationResult {
    private final AnonymousActivationConfig config;
    private AstMacroError error;
    private final AstMacroSdk.OnResultListener<AnonymousActivationResult> listener;
    /**
     * It starts false, so revertActivation before any successful login returns OK without
     * contacting the server.
     */
    private boolean revertRequired = false;
    private ActivationReverter reverter;
    private final AstSdk sdk;
    private final LoggingSdkListener loggingSdkListener;
    private AnonymousActivationStatus status;
    private String userName;

    public AnonymousActivationResultImpl(AstMacroSdk.OnResultListener<AnonymousActivationResult> listener, AnonymousActivationConfig config, AstSdk sdk, LoggingSdkListener loggingSdkListener) {
        this.listener = listener;
        this.config = config;
        this.sdk = sdk;
        this.loggingSdkListener = loggingSdkListener;
    }

    @Override
    public final boolean equals(Object object) {
        boolean equal = false;
        if (!(object instanceof AnonymousActivationResultImpl)) {
            return false;
        }
        if (this.userName != null) {
            equal = this.userName.equals(((AnonymousActivationResultImpl) object).userName);
        } else if (((AnonymousActivationResultImpl) object).userName == null) {
            equal = true;
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        return this.userName == null ? 0 : this.userName.hashCode();
    }

    /**
     * The status is always INTERNAL_ERROR here; component and code go only into the error object.
     */
    public final void failWithError(int component, int code) {
        this.status = AnonymousActivationStatus.INTERNAL_ERROR;
        this.error = ActivationErrorFactory.createError(component, code);
        // Each finishing call notifies the listener; nothing here checks for an earlier call.
        this.listener.isFinished(this);
    }

    public final void finish(AnonymousActivationStatus anonymousActivationStatus) {
        this.status = anonymousActivationStatus;
        this.error = ActivationErrorFactory.createError(anonymousActivationStatus);
        this.listener.isFinished(this);
    }

    public final void finishWithError(AnonymousActivationStatus anonymousActivationStatus, int component, int code) {
        this.status = anonymousActivationStatus;
        this.error = ActivationErrorFactory.createError(anonymousActivationStatus, component, code);
        this.listener.isFinished(this);
    }

    @Override
    public final AstMacroError getError() {
        return this.error;
    }

    @Override
    public final AnonymousActivationStatus getStatus() {
        return this.status;
    }

    @Override
    public final String getUserName() {
        return this.userName;
    }

    @Override
    public final boolean isSuccess() {
        // Before any finishing call the status is null, so this returns false.
        return this.status == AnonymousActivationStatus.OK;
    }

    @Override
    public final AstStatus revertActivation() {
        // When revertRequired is true, setUserName must already have run, since the reverter is
        // created only there.
        return this.revertRequired ? this.reverter.revert() : AstStatus.OK;
    }

    public final void setRevertRequired(boolean revertRequired) {
        this.revertRequired = revertRequired;
    }

    public final void setUserName(String userName) {
        // Each call replaces the reverter with a new one built for the new name.
        this.reverter = new ActivationReverter(this.config, userName, this.sdk, this.loggingSdkListener);
        this.userName = userName;
    }

    @Override
    public final String toString() {
        // Falls back to Object's identity-based string; the user name and status are not included.
        return super.toString();
    }
}
