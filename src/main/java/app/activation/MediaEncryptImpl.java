/*
 * Wraps a native media-encrypt object. The constructor obtains a handle from SdkInterface, and
 * init, update and complete pass it to the matching native calls. finalize destroys it. init takes
 * no input and returns a status. update and complete each give the SDK a fresh stream to fill and
 * return it bundled with the native return value, so both may produce output. The Java code checks
 * no call order.
 */
package app.activation;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.AstMediaEncrypt;
import com.selrira.midapp.ast.api.messaging.result.AstMediaEncryptCompleteResult;
import com.selrira.midapp.ast.api.messaging.result.AstMediaEncryptUpdateResult;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.io.ByteArrayOutputStream;

public final class MediaEncryptImpl implements AstMediaEncrypt {
    private static final String tag = LogHelper.tagFor(AstSdkImpl.class);
    /**
     * Obtained once in the constructor and released only in finalize.
     */
    private long handle;
    private final SdkInterface sdk;

    public MediaEncryptImpl() {
        this.sdk = new SdkInterface();
        LogHelper.LOG.forTag(tag).withCode(10520).log();
        this.handle = this.sdk.createNewMediaEncrypt();
        LogHelper.LOG.forTag(tag).withCode(10521).withText(Long.toHexString(this.handle)).withCode(10522).log();
    }

    @Override
    public final AstMediaEncryptCompleteResult complete() {
        LogHelper.LOG.forTag(tag).withCode(10529).withText(Long.toHexString(this.handle)).withCode(10530).log();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Unlike the decrypt wrapper, the final step receives an output stream, so data produced
        // at completion is returned in the result.
        MediaEncryptCompleteResultImpl mediaEncryptCompleteResultImpl = new MediaEncryptCompleteResultImpl(byteArrayOutputStream, this.sdk.finalMediaEncrypt(this.handle, byteArrayOutputStream));
        LogHelper.LOG.forTag(tag).withCode(10531).log();
        return mediaEncryptCompleteResultImpl;
    }

    @Override
    protected final void finalize() throws Throwable {
        // The native object is destroyed after super.finalize(); this finalize does no logging.
        super.finalize();
        this.sdk.destroyMediaEncrypt(this.handle);
    }

    @Override
    public final AstStatus init() {
        LogHelper.LOG.forTag(tag).withCode(10523).withText(Long.toHexString(this.handle)).withCode(10524).log();
        // Takes no caller data, unlike the decrypt init, which takes a byte array.
        AstStatus findOrMiss = AstStatus.findOrMiss(this.sdk.initMediaEncrypt(this.handle));
        LogHelper.LOG.forTag(tag).withCode(10525).log();
        return findOrMiss;
    }

    @Override
    public final AstMediaEncryptUpdateResult update(byte[] bArr) {
        LogHelper.LOG.forTag(tag).withCode(10526).withText(Long.toHexString(this.handle)).withCode(10527).log();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // A new stream per call keeps each update's output separate.
        MediaEncryptUpdateResultImpl mediaEncryptUpdateResultImpl = new MediaEncryptUpdateResultImpl(byteArrayOutputStream, this.sdk.updateMediaEncrypt(this.handle, bArr, byteArrayOutputStream));
        LogHelper.LOG.forTag(tag).withCode(10528).log();
        return mediaEncryptUpdateResultImpl;
    }
}
