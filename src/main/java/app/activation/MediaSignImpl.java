/*
 * Drives a native media-signing instance through its life. The constructor obtains a long handle
 * from SdkInterface, and init, update and complete each pass that handle to the matching native
 * call. finalize destroys the native instance. complete returns the native output in a
 * MediaSignResult, while init and update return only a status. The Java code checks no call order,
 * so any sequence the native side needs, such as init before update and update before complete,
 * rests with the caller.
 */
package app.activation;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.AstMediaSign;
import com.selrira.midapp.ast.api.messaging.result.AstMediaSignResult;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.io.ByteArrayOutputStream;

/**
 * Implementation of media sign, the stream service.
 */
public final class MediaSignImpl implements AstMediaSign {

  /**
   * The log tag.
   */
  private static final String LOG_TAG = LogHelper.tagOf(AstSdkImpl.class);

  /**
   * The native SDK interface.
   */
  private final SdkInterface sdk;
  /**
   * Opaque handle of the native media sign instance.
   */
  private long mediaSignHandle;

  /**
   * Constructor
   */
  public MediaSignImpl() {
    this.sdk = new SdkInterface();
    LogHelper.LOG.tag(MediaSignImpl.LOG_TAG)
        .code(10449)
        .log();

    // The handle is stored once and reused by every later native call. It is logged in hex so that
    // log entries from one instance can be matched.
    this.mediaSignHandle = this.sdk.createNewMediaSign();

    LogHelper.LOG.tag(MediaSignImpl.LOG_TAG)
        .code(10450)
        .text(Long.toHexString(this.mediaSignHandle))
        .code(10451)
        .log();
  }

  @Override
  public AstMediaSignResult complete() {

    LogHelper.LOG.tag(MediaSignImpl.LOG_TAG)
        .code(10458)
        .text(Long.toHexString(this.mediaSignHandle))
        .code(10459)
        .log();

    // receives the output of the native call
    final ByteArrayOutputStream heapResult = new ByteArrayOutputStream();

    // Native code fills the empty stream and returns an int status. Both are handed unchanged to
    // the result object.
    final int resultStatus = this.sdk.finalMediaSign(this.mediaSignHandle, heapResult);

    final MediaSignResult mediaSignResult = new MediaSignResult(heapResult, resultStatus);

    LogHelper.LOG.tag(MediaSignImpl.LOG_TAG)
        .code(10460)
        .log();

    return mediaSignResult;
  }

  /**
   * Releases the native media sign instance.
   *
   * @throws Throwable
   *     Thrown by the finalize method of parent.
   */
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    // The native instance is released only when the garbage collector finalizes this object, so it
    // stays allocated as long as this wrapper is reachable.
    this.sdk.destroyMediaSign(this.mediaSignHandle);
  }

  @Override
  public AstStatus init() {

    LogHelper.LOG.tag(MediaSignImpl.LOG_TAG)
        .code(10452)
        .text(Long.toHexString(this.mediaSignHandle))
        .code(10453)
        .log();

    final int resultStatus = this.sdk.initMediaSign(this.mediaSignHandle);

    LogHelper.LOG.tag(MediaSignImpl.LOG_TAG)
        .code(10454)
        .log();

    // Unlike complete, which passes the raw int on, init and update convert the native status here
    // with findOrMiss.
    return AstStatus.findOrMiss(resultStatus);
  }

  @Override
  public AstStatus update(final byte[] message) {

    LogHelper.LOG.tag(MediaSignImpl.LOG_TAG)
        .code(10455)
        .text(Long.toHexString(this.mediaSignHandle))
        .code(10456)
        .log();

    // The message chunk is passed to native code as given, with no null or length check in Java.
    final int resultStatus = this.sdk.updateMediaSign(this.mediaSignHandle, message);

    LogHelper.LOG.tag(MediaSignImpl.LOG_TAG)
        .code(10457)
        .log();

    return AstStatus.findOrMiss(resultStatus);
  }
}
