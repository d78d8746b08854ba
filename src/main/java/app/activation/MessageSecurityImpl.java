/*
 * Offers one-shot encrypt, decrypt, sign and verify on a native message-security instance. The
 * instance is created by handle in the constructor and destroyed in finalize. Each operation logs
 * the handle and hands the input plus one or two empty ByteArrayOutputStreams to the matching
 * SdkInterface call. It then wraps the filled streams and the returned int status in a result
 * object and logs that result's toString. DecryptResultImpl and EncryptResultImpl copy the stream
 * bytes and map the status with AstStatus.find.
 */
package app.activation;

import com.selrira.midapp.ast.api.messaging.AstMessagingSecurity;
import com.selrira.midapp.ast.api.messaging.result.AstDecryptResult;
import com.selrira.midapp.ast.api.messaging.result.AstEncryptResult;
import com.selrira.midapp.ast.api.messaging.result.AstSignResult;
import com.selrira.midapp.ast.api.messaging.result.AstVerifyResult;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Defines various message security operations.
 */
public final class MessageSecurityImpl implements AstMessagingSecurity {

  /**
   * The log tag.
   */
  private static final String LOG_TAG = LogHelper.tagOf(AstSdkImpl.class);

  /**
   * The native SDK interface.
   */
  private final SdkInterface sdk;

  /**
   * Opaque handle of the native message security instance.
   */
  private long messageSecurityHandle;

  /**
   * Constructor
   */
  public MessageSecurityImpl() {
    this.sdk = new SdkInterface();
    LogHelper.LOG.tag(MessageSecurityImpl.LOG_TAG)
        .code(10430)
        .log();

    // Every operation below reuses this handle, so all of them act on the same native instance.
    this.messageSecurityHandle = this.sdk.createNewMessageSecurity();

    LogHelper.LOG.tag(MessageSecurityImpl.LOG_TAG)
        .code(10431)
        .text(Long.toHexString(this.messageSecurityHandle))
        .code(10432)
        .log();
  }

  @Override
  public AstDecryptResult decrypt(final byte[] message) {

    LogHelper.LOG.tag(MessageSecurityImpl.LOG_TAG)
        .code(10437)
        .text(Long.toHexString(this.messageSecurityHandle))
        .code(10438)
        .log();

    // receives the output of the native call
    final ByteArrayOutputStream heapResult = new ByteArrayOutputStream();

    final int resultStatus = this.sdk.decrypt(this.messageSecurityHandle, message, heapResult);

    final DecryptResultImpl decryptResult = new DecryptResultImpl(heapResult, resultStatus);

    // DecryptResultImpl.toString returns only the status, so this log records the outcome without
    // the decrypted bytes.
    LogHelper.LOG.tag(MessageSecurityImpl.LOG_TAG)
        .code(10439)
        .text(decryptResult.toString())
        .code(10440)
        .log();

    return decryptResult;
  }

  @Override
  public AstEncryptResult encrypt(final byte[] message, final List<byte[]> certificates) {

    LogHelper.LOG.tag(MessageSecurityImpl.LOG_TAG)
        .code(10433)
        .text(Long.toHexString(this.messageSecurityHandle))
        .code(10434)
        .log();

    // A null list stays null instead of becoming an empty array. Otherwise the certificates are
    // passed as an Object array whose elements are the byte arrays in list order.
    final Object[] contCertificates = (null == certificates) ? null : certificates.toArray();

    // receives the output of the native call
    final ByteArrayOutputStream heapResult = new ByteArrayOutputStream();

    // The native call fills heapResult. EncryptResultImpl then copies those bytes and keeps the
    // status as an AstStatus.
    final int resultStatus = this.sdk.encrypt(this.messageSecurityHandle, message, contCertificates, heapResult);

    final EncryptResultImpl encryptResult = new EncryptResultImpl(heapResult, resultStatus);

    LogHelper.LOG.tag(MessageSecurityImpl.LOG_TAG)
        .code(10435)
        .text(encryptResult.toString())
        .code(10436)
        .log();

    return encryptResult;
  }

  /**
   * Releases the native message security instance.
   *
   * @throws Throwable
   *     Thrown by the finalize method of parent.
   */
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    // The native instance is released only when the garbage collector finalizes this wrapper.
    this.sdk.destroyMessageSecurity(this.messageSecurityHandle);
  }

  @Override
  public AstSignResult sign(final byte[] message) {

    LogHelper.LOG.tag(MessageSecurityImpl.LOG_TAG)
        .code(10441)
        .text(Long.toHexString(this.messageSecurityHandle))
        .code(10442)
        .log();

    // receives the output of the native call
    final ByteArrayOutputStream heapResult = new ByteArrayOutputStream();

    final int resultStatus = this.sdk.sign(this.messageSecurityHandle, message, heapResult);

    final SignResult signResult = new SignResult(heapResult, resultStatus);

    LogHelper.LOG.tag(MessageSecurityImpl.LOG_TAG)
        .code(10443)
        .text(signResult.toString())
        .code(10444)
        .log();

    return signResult;
  }

  @Override
  public AstVerifyResult verify(final byte[] signature) {

    LogHelper.LOG.tag(MessageSecurityImpl.LOG_TAG)
        .code(10445)
        .text(Long.toHexString(this.messageSecurityHandle))
        .code(10446)
        .log();

    // receive the outputs of the native call
    final ByteArrayOutputStream heapResult = new ByteArrayOutputStream();
    // Verification yields two separate outputs, so a second stream is needed. Both are passed to
    // VerifyResult in the same order as to the native call.
    final ByteArrayOutputStream heapResult2 = new ByteArrayOutputStream();

    // The signature is passed to native code as given, with no null or length check in Java.
    final int resultStatus = this.sdk.verify(this.messageSecurityHandle, signature, heapResult, heapResult2);

    final VerifyResult verifyResult = new VerifyResult(heapResult, heapResult2, resultStatus);

    LogHelper.LOG.tag(MessageSecurityImpl.LOG_TAG)
        .code(10447)
        .text(verifyResult.toString())
        .code(10448)
        .log();

    return verifyResult;
  }
}
