/*
 * Wraps a native media-verification instance by handle. The constructor creates it through
 * SdkInterface, init supplies the signature to check, update feeds message chunks, and complete
 * collects the outcome into a MediaVerifyResult. finalize destroys the instance. All four calls
 * use the same handle field, which is set once in the constructor. No ordering is checked in Java,
 * so the caller must keep whatever sequence the native side expects.
 */
package app.activation;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.AstMediaVerify;
import com.selrira.midapp.ast.api.messaging.result.AstMediaVerifyResult;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.io.ByteArrayOutputStream;

/**
 * Implementation of media verify, the stream service.
 */
public final class MediaVerifyImpl implements AstMediaVerify {

  /**
   * The log tag.
   */
  private static final String LOG_TAG = LogHelper.tagOf(AstSdkImpl.class);

  /**
   * The native SDK interface.
   */
  private final SdkInterface sdk;

  /**
   * Opaque handle of the native media verify instance.
   */
  private long mediaVerifyHandle;

  /**
   * Constructor
   */
  public MediaVerifyImpl() {
    this.sdk = new SdkInterface();
    LogHelper.LOG.tag(MediaVerifyImpl.LOG_TAG)
        .code(10508)
        .log();

    // The handle identifies the native instance for every later call and appears in hex in each
    // log entry.
    this.mediaVerifyHandle = this.sdk.createNewMediaVerify();

    LogHelper.LOG.tag(MediaVerifyImpl.LOG_TAG)
        .code(10509)
        .text(Long.toHexString(this.mediaVerifyHandle))
        .code(10510)
        .log();
  }

  @Override
  public AstMediaVerifyResult complete() {

    LogHelper.LOG.tag(MediaVerifyImpl.LOG_TAG)
        .code(10517)
        .text(Long.toHexString(this.mediaVerifyHandle))
        .code(10518)
        .log();

    // receives the output of the native call
    final ByteArrayOutputStream heapResult = new ByteArrayOutputStream();

    // The stream starts empty and is filled by native code. Its bytes and the int status go
    // straight into the result object.
    final int resultStatus = this.sdk.finalMediaVerify(this.mediaVerifyHandle, heapResult);

    final MediaVerifyResult mediaVerifyResult = new MediaVerifyResult(heapResult, resultStatus);

    LogHelper.LOG.tag(MediaVerifyImpl.LOG_TAG)
        .code(10519)
        .log();

    return mediaVerifyResult;
  }

  /**
   * Releases the native media verify instance.
   *
   * @throws Throwable
   *     Thrown by the finalize method of parent.
   */
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    // Destruction waits for garbage-collector finalization, so the native instance stays allocated
    // until then.
    this.sdk.destroyMediaVerify(this.mediaVerifyHandle);
  }

  @Override
  public AstStatus init(final byte[] signature) {

    LogHelper.LOG.tag(MediaVerifyImpl.LOG_TAG)
        .code(10511)
        .text(Long.toHexString(this.mediaVerifyHandle))
        .code(10512)
        .log();

    // The signature is given up front at init, before any message data, and is passed to native
    // code as given.
    final int resultStatus = this.sdk.initMediaVerify(this.mediaVerifyHandle, signature);

    LogHelper.LOG.tag(MediaVerifyImpl.LOG_TAG)
        .code(10513)
        .log();

    return AstStatus.findOrMiss(resultStatus);
  }

  @Override
  public AstStatus update(final byte[] message) {

    LogHelper.LOG.tag(MediaVerifyImpl.LOG_TAG)
        .code(10514)
        .text(Long.toHexString(this.mediaVerifyHandle))
        .code(10515)
        .log();

    final int resultStatus = this.sdk.updateMediaVerify(this.mediaVerifyHandle, message);

    LogHelper.LOG.tag(MediaVerifyImpl.LOG_TAG)
        .code(10516)
        .log();

    // Each update returns its own status, so a failing chunk can be seen before complete is
    // called.
    return AstStatus.findOrMiss(resultStatus);
  }
}
