/*
 * Wraps a native access-token object behind the AstAccessTokenSecurity interface. The constructor
 * asks SdkInterface for a handle, and each method passes that handle and the caller's bytes to the
 * matching SdkInterface call. Generation returns a result that holds both the output stream given
 * to the SDK and the SDK's return value; verification turns the numeric return into an AstStatus.
 * finalize releases the handle, and each step logs the handle in hex around the native call.
 */
package app.activation;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.AstAccessTokenSecurity;
import com.selrira.midapp.ast.api.messaging.result.AstAccessTokenGenerateResult;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.io.ByteArrayOutputStream;

public final class AccessTokenSecurityImpl implements AstAccessTokenSecurity {
    /**
     * The tag is built from AstSdkImpl.class, not this class, so these log lines share
     * AstSdkImpl's tag.
     */
    private static final String tag = LogHelper.tagFor(AstSdkImpl.class);
    /**
     * Set once in the constructor and passed to every native call; destroyAccessTokenSecurity
     * releases it only from finalize.
     */
    private long handle;
    private final SdkInterface sdk;

    public AccessTokenSecurityImpl() {
        this.sdk = new SdkInterface();
        LogHelper.LOG.forTag(tag).withCode(10461).log();
        this.handle = this.sdk.createNewAccessTokenSecurity();
        LogHelper.LOG.forTag(tag).withCode(10462).withText(Long.toHexString(this.handle)).withCode(10463).log();
    }

    @Override
    protected final void finalize() throws Throwable {
        LogHelper.LOG.forTag(tag).withCode(10472).log();
        super.finalize();
        this.sdk.destroyAccessTokenSecurity(this.handle);
        LogHelper.LOG.forTag(tag).withCode(10473).log();
    }

    @Override
    public final AstAccessTokenGenerateResult generateAccessToken(byte[] bArr) {
        LogHelper.LOG.forTag(tag).withCode(10464).withText(Long.toHexString(this.handle)).withCode(10465).log();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The SDK call receives an empty stream to fill, and its return value and that stream are
        // bundled into one result object.
        AccessTokenGenerateResultImpl accessTokenGenerateResultImpl = new AccessTokenGenerateResultImpl(byteArrayOutputStream, this.sdk.generateAccessToken(this.handle, bArr, byteArrayOutputStream));
        LogHelper.LOG.forTag(tag).withCode(10466).withText(accessTokenGenerateResultImpl.toString()).withCode(10467).log();
        return accessTokenGenerateResultImpl;
    }

    @Override
    public final AstStatus verifyAccessToken(byte[] bArr, byte[] bArr2) {
        LogHelper.LOG.forTag(tag).withCode(10468).withText(Long.toHexString(this.handle)).withCode(10469).log();
        // findOrMiss converts the native integer result into the AstStatus returned to the caller.
        AstStatus findOrMiss = AstStatus.findOrMiss(this.sdk.verifyAccessToken(this.handle, bArr, bArr2));
        LogHelper.LOG.forTag(tag).withCode(10470).withText(findOrMiss.toString()).withCode(10471).log();
        return findOrMiss;
    }
}
