package app.activation;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.macro.AstMacroError;
import com.selrira.midapp.ast.api.macro.AstMacroSdk;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationConfig;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationResult;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationStatus;
import com.selrira.midapp.ast.sdk.sdkapi.LoggingSdkListener;

/**
 * Result of one anonymous activation. Each finish or fail method sets the status and error first
 * and then calls the listener with this object on the caller's thread.
 */
public final class AnonymousActivationResultImpl implements AnonymousActivationResult {
    private final AnonymousActivationConfig config;
    private AstMacroError error;
    private final AstMacroSdk.OnResultListener<AnonymousActivationResult> listener;
    private boolean revertRequired = false;
    private ActivationReverter reverter;
    private final AstSdk sdk;
    private final LoggingSdkListener loggingSdkListener;
    private AnonymousActivationStatus status;
    private String userName;

    public AnonymousActivationResultImpl(AstMacroSdk.OnResultListener<AnonymousActivationResult> listener2, AnonymousActivationConfig config2, AstSdk sdk2, LoggingSdkListener loggingSdkListener) {
        this.listener = listener2;
        this.config = config2;
        this.sdk = sdk2;
        this.loggingSdkListener = loggingSdkListener;
    }

    @Override
    public final boolean equals(Object object) {
        boolean z = false;
        boolean equals = super.equals(object);
        if (!(object instanceof AnonymousActivationResultImpl)) {
            return false;
        }
        if (this.userName != null) {
            z = this.userName.equals(((AnonymousActivationResultImpl) object).userName);
        } else if (((AnonymousActivationResultImpl) object).userName == null) {
            z = true;
        }
        return z;
    }

    @Override
    public final int hashCode() {
        return this.userName == null ? 0 : this.userName.hashCode();
    }

    /**
     * Status is always INTERNAL_ERROR here, whatever component and code are passed.
     */
    public final void failWithError(int i, int i2) {
        this.status = AnonymousActivationStatus.INTERNAL_ERROR;
        this.error = ActivationErrorFactory.createError(i, i2);
        this.listener.isFinished(this);
    }

    public final void finish(AnonymousActivationStatus anonymousActivationStatus) {
        this.status = anonymousActivationStatus;
        this.error = ActivationErrorFactory.createError(anonymousActivationStatus);
        this.listener.isFinished(this);
    }

    public final void finishWithError(AnonymousActivationStatus anonymousActivationStatus, int i, int i2) {
        this.status = anonymousActivationStatus;
        this.error = ActivationErrorFactory.createError(anonymousActivationStatus, i, i2);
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
        // Only OK counts as success. Status stays null until one of the finish or fail methods has
        // run.
        return this.status == AnonymousActivationStatus.OK;
    }

    @Override
    public final AstStatus revertActivation() {
        // Returns OK without any server call unless revert was enabled. The reverter exists only
        // after setUserName.
        return this.revertRequired ? this.reverter.revert() : AstStatus.OK;
    }

    public final void setRevertRequired(boolean z) {
        this.revertRequired = z;
    }

    /**
     * Each call replaces the reverter with one bound to the new name.
     */
    public final void setUserName(String str) {
        this.reverter = new ActivationReverter(this.config, str, this.sdk, this.loggingSdkListener);
        this.userName = str;
    }

    @Override
    public final String toString() {
        return super.toString();
    }
}
