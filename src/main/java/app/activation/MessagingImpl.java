/*
 * Starts the messaging identity commands (create, delete, export, get certificates and import)
 * through SdkInterface, after guarding them against an uninitialized SDK. Each method first reads
 * the state from the AstSdkImpl it was given. When that state is UNINITIALIZED, the messaging
 * listener gets INVALID_STATE, the SDK listener gets an error report, and no native call is made.
 * Export and import also validate key mode and password, then pass the password to native code as
 * UTF-8 bytes from a SecureString that is wiped afterwards. A successful start returns without
 * calling the listener.
 */
package app.activation;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstKeyMode;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.AstMessaging;
import com.selrira.midapp.ast.api.messaging.AstMessagingListener;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.ErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.SdkException;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;
import com.selrira.midapp.ast.sdk.sdkapi.SdkState;

/**
 * Implementation of Messaging.
 */
public final class MessagingImpl implements AstMessaging {

  /**
   * The LOG_TAG
   */
  private static final String LOG_TAG = LogHelper.tagOf(AstSdkImpl.class);

  /**
   * The messaging listener
   */
  private final AstMessagingListener listener;

  /**
   * The sdk service listener
   */
  private final AstSdkListener sdkListener;

  /**
   * The sdk handle.
   */
  private final SdkInterface sdk;

  /**
   * The ast sdk implementation
   */
  private final AstSdkImpl sdkHandle;

  /**
   * Constructor
   *
   * @param sdkHandle
   *     The sdk handle
   * @param listener
   *     The listener.
   * @param sdkListener
   *     The sdk service listener
   */
  public MessagingImpl(final AstSdkImpl sdkHandle, final AstMessagingListener listener, final AstSdkListener sdkListener) {

    // The constructor only stores references. No native work or state check happens until a
    // command method runs, so the SDK state is read fresh on each call.
    this.sdk = new SdkInterface();
    this.sdkHandle = sdkHandle;
    this.listener = listener;
    this.sdkListener = sdkListener;
  }

  @Override
  public void doCreateIdentity() {

    // Only UNINITIALIZED is rejected; any other state lets the command go to native code.
    if (this.sdkHandle.getState() == SdkState.UNINITIALIZED) {
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10486)
          .log();
      // The failure is reported to both listeners. The messaging listener gets INVALID_STATE with
      // null data, and the SDK listener gets the error code.
      this.listener.onCreateIdentityEnd(AstStatus.INVALID_STATE, null, null);
      this.sdkListener.onReport(AstDeviceType.VIRTUALDEVICE, ErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10487)
          .log();
      return;
    }

    // No result is delivered here. An onCreateIdentityEnd call carrying the outcome is made by
    // MessagingCallbacks when it dispatches native events.
    this.sdk.doCreateIdentity();
  }

  @Override
  public void doDeleteIdentity() {

    if (this.sdkHandle.getState() == SdkState.UNINITIALIZED) {
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10506)
          .log();
      this.listener.onDeleteIdentityEnd(AstStatus.INVALID_STATE);
      this.sdkListener.onReport(AstDeviceType.VIRTUALDEVICE, ErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10507)
          .log();
      return;
    }

    this.sdk.doDeleteIdentity();
  }

  @Override
  public void doExportIdentity(final AstKeyMode integrity, final char[] password) {

    if (this.sdkHandle.getState() == SdkState.UNINITIALIZED) {
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10488)
          .log();
      this.listener.onExportIdentityEnd(AstStatus.INVALID_STATE, null);
      this.sdkListener.onReport(AstDeviceType.VIRTUALDEVICE, ErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10489)
          .log();
      return;
    }
    /*
     Validate key mode
     */
    try {
      // Key mode is checked before the password, so when both are bad only the key-mode failure is
      // reported.
      ArgumentValidator.checkKeyMode(integrity);
    } catch (final OfflineStateException exception) {
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10490)
          .log();
      // The status and error code are taken from the exception, so each validation failure reports
      // its own pair.
      this.listener.onExportIdentityEnd(exception.getStatus(), null);
      this.sdkListener.onReport(AstDeviceType.VIRTUALDEVICE,
          exception.getErrorCode().getCode());
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10491)
          .log();
      return;
    }

    // validate parameter
    try {
      ArgumentValidator.checkPassword(password);
    } catch (final OfflineStateException exception) {
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10492)
          .log();
      this.listener.onExportIdentityEnd(exception.getStatus(), null);
      this.sdkListener.onReport(AstDeviceType.VIRTUALDEVICE,
          exception.getErrorCode().getCode());
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10493)
          .log();
      return;
    }

    // The password is converted only after both checks pass. From here on, every path reaches the
    // wipe in the finally block.
    final SecureString secureString = new SecureString(password);

    try {
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10494)
          .log();
      this.sdk.doExportIdentity(integrity.getKey(), secureString.getUtf8Bytes());
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10495)
          .log();
    } catch (final SdkException exception) {
      // An SdkException from the encoding or the native call is reported as INVALID_PARAMETER,
      // with the unsupported-encoding error code.
      this.listener.onExportIdentityEnd(AstStatus.INVALID_PARAMETER, null);
      this.sdkListener.onReport(AstDeviceType.VIRTUALDEVICE,
          ErrorCode.UNSUPPORTED_SECURE_STRING_ENCODING.getCode());
    } finally {
      // Because this runs in finally, the SecureString is wiped whether the native call succeeds
      // or throws.
      SecureString.wipe(secureString);
    }

  }

  @Override
  public void doGetCertificates() {

    if (this.sdkHandle.getState() == SdkState.UNINITIALIZED) {
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10496)
          .log();
      // The three nulls match the three data blocks that the certificate callback otherwise
      // carries.
      this.listener.onGetCertificatesEnd(AstStatus.INVALID_STATE, null, null, null);
      this.sdkListener.onReport(AstDeviceType.VIRTUALDEVICE, ErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10497)
          .log();
      return;
    }

    this.sdk.doGetCertificates();
  }

  @Override
  public void doImport(final AstKeyMode integrity, final byte[] identity, final char[] password) {

    if (this.sdkHandle.getState() == SdkState.UNINITIALIZED) {
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10498)
          .log();
      this.listener.onImportEnd(AstStatus.INVALID_STATE);
      this.sdkListener.onReport(AstDeviceType.VIRTUALDEVICE, ErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10499)
          .log();
      return;
    }
    /*
     Validate key mode
     */
    try {
      // Import validates in the same order and reports failures the same way as export, but it
      // calls onImportEnd, which carries only a status.
      ArgumentValidator.checkKeyMode(integrity);
    } catch (final OfflineStateException exception) {
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10500)
          .log();
      this.listener.onImportEnd(exception.getStatus());
      this.sdkListener.onReport(AstDeviceType.VIRTUALDEVICE,
          exception.getErrorCode().getCode());
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10501)
          .log();
      return;
    }

    // validate parameter
    try {
      ArgumentValidator.checkPassword(password);
    } catch (final OfflineStateException exception) {
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10502)
          .log();
      this.listener.onImportEnd(exception.getStatus());
      this.sdkListener.onReport(AstDeviceType.VIRTUALDEVICE,
          exception.getErrorCode().getCode());
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10503)
          .log();
      return;
    }

    final SecureString secureString = new SecureString(password);

    try {
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10504)
          .log();
      // The identity bytes go through as given; only key mode and password were validated above.
      this.sdk.doImport(integrity.getKey(), identity, secureString.getUtf8Bytes());
      LogHelper.LOG.tag(MessagingImpl.LOG_TAG)
          .code(10505)
          .log();
    } catch (final SdkException exception) {
      this.listener.onImportEnd(AstStatus.INVALID_PARAMETER);
      this.sdkListener.onReport(AstDeviceType.VIRTUALDEVICE,
          ErrorCode.UNSUPPORTED_SECURE_STRING_ENCODING.getCode());
    } finally {
      // The wipe runs on both the success path and the SdkException path.
      SecureString.wipe(secureString);
    }
  }
}
