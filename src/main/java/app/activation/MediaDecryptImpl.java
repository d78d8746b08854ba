/*
 * Wraps a native media-decrypt object. The constructor obtains a handle from SdkInterface, and
 * init, update and complete pass it to the matching native calls. finalize destroys it. update
 * returns its output in a fresh stream bundled with the native return value, while init and
 * complete return only a status. The Java code checks no call order, so any ordering the native
 * side needs is up to the caller.
 */
package app.activation;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.AstMediaDecrypt;
import com.selrira.midapp.ast.api.messaging.result.AstMediaDecryptResult;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.io.ByteArrayOutputStream;

public final class MediaDecryptImpl implements AstMediaDecrypt {
    private static final String tag = LogHelper.tagFor(AstSdkImpl.class);
    /**
     * Obtained once in the constructor and released only in finalize.
     */
    private long handle;
    private final SdkInterface sdk;

    public MediaDecryptImpl() {
        this.sdk = new SdkInterface();
        LogHelper.LOG.forTag(tag).withCode(10474).log();
        this.handle = this.sdk.createNewMediaDecrypt();
        LogHelper.LOG.forTag(tag).withCode(10475).withText(Long.toHexString(this.handle)).withCode(10476).log();
    }

    @Override
    public final AstStatus complete() {
        LogHelper.LOG.forTag(tag).withCode(10483).withText(Long.toHexString(this.handle)).withCode(10484).log();
        // Unlike the encrypt wrapper's complete, no output stream is passed here, so the final
        // step yields only a status.
        AstStatus findOrMiss = AstStatus.findOrMiss(this.sdk.finalMediaDecrypt(this.handle));
        LogHelper.LOG.forTag(tag).withCode(10485).log();
        return findOrMiss;
    }

    @Override
    protected final void finalize() throws Throwable {
        // This finalize logs nothing, unlike the access-token wrapper's.
        super.finalize();
        this.sdk.destroyMediaDecrypt(this.handle);
    }

    @Override
    public final AstStatus init(byte[] bArr) {
        LogHelper.LOG.forTag(tag).withCode(10477).withText(Long.toHexString(this.handle)).withCode(10478).log();
        // The caller's bytes go to the native init unchanged; the numeric return becomes an
        // AstStatus.
        AstStatus findOrMiss = AstStatus.findOrMiss(this.sdk.initMediaDecrypt(this.handle, bArr));
        LogHelper.LOG.forTag(tag).withCode(10479).log();
        return findOrMiss;
    }

    @Override
    public final AstMediaDecryptResult update(byte[] bArr) {
        LogHelper.LOG.forTag(tag).withCode(10480).withText(Long.toHexString(this.handle)).withCode(10481).log();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Each call gets its own stream, so output from one update never mixes with another's.
        MediaDecryptResultImpl mediaDecryptResultImpl = new MediaDecryptResultImpl(byteArrayOutputStream, this.sdk.updateMediaDecrypt(this.handle, bArr, byteArrayOutputStream));
        LogHelper.LOG.forTag(tag).withCode(10482).log();
        return mediaDecryptResultImpl;
    }
}
