/*
 * Guards the offline functions (PIN entry, resynchronization, OTP and secure-sequence generation)
 * against calls made while the SDK is uninitialized, then forwards them to SdkInterface. Each
 * method reads the state from the shared context. On UNINITIALIZED it notifies the offline
 * listener where that call has an end callback, reports UNEXPECTED_COMMAND_STATE_UNINITIALIZED for
 * VIRTUALDEVICE to the SDK listener, logs and returns. The methods are void, so results of
 * forwarded calls come back through the listeners. doProvidePin also validates the confirmation
 * before forwarding.
 */
package app.activation;

import com.selrira.midapp.ast.api.AstOfflineFunctions;
import com.selrira.midapp.ast.api.AstOfflineFunctionsListener;
import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.ErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;
import com.selrira.midapp.ast.sdk.sdkapi.SdkState;

public final class OfflineFunctionsWrapper implements AstOfflineFunctions
{
  /**
   * Tagged with AstSdkImpl rather than this class, so these log lines appear under the SDK
   * implementation's tag.
   */
  private static final String TAG = LogHelper.tagFor(AstSdkImpl.class);

  private final AstSdkImpl context;
  private final AstSdkListener sdkListener;
  private final AstOfflineFunctionsListener offlineListener;
  private final SdkInterface sdk = new SdkInterface();

  public OfflineFunctionsWrapper(AstSdkImpl context, //
      AstOfflineFunctionsListener offlineListener, AstSdkListener sdkListener)
  {
    this.context = context;
    this.offlineListener = offlineListener;
    this.sdkListener = sdkListener;
  }

  @Override
  public final void doProvidePin(final AstConfirmation confirmation, final byte[] pin)
  {
    final SdkState state = context.getState();
    if (state == SdkState.UNINITIALIZED)
    {
      int ltLine = 10370;
      LogHelper.LOG.tag(TAG).msg(ltLine).arg(confirmation).msg(ltLine + 1).log();
      // The PIN array goes to KeystorageImpl.clear here and again after the SDK call, so callers
      // should treat it as consumed.
      KeystorageImpl.clear(pin);
      offlineListener.onProvidePinEnd(AstStatus.INVALID_STATE, -1, 0);
      sdkListener.onReport(AstDeviceType.VIRTUALDEVICE, //
          ErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
      // Advancing by 2 skips id 10371, which the first message of this branch already used.
      ltLine += 2;
      LogHelper.LOG.tag(TAG).msg(ltLine).log();
      return;
    }
    try
    {
      // A validation failure carries its own status and error code, which are forwarded unchanged
      // to both listeners instead of the fixed INVALID_STATE values.
      ArgumentValidator.validate(confirmation);
    }
    catch (OfflineStateException e)
    {
      final int ltLine = 10373;
      LogHelper.LOG.tag(TAG).msg(ltLine).arg(confirmation).msg(ltLine + 1).log();
      offlineListener.onProvidePinEnd(e.getStatus(), -1, 0);
      sdkListener.onReport(AstDeviceType.VIRTUALDEVICE, e.getErrorCode().getCode());
      LogHelper.LOG.tag(TAG).msg(ltLine + 2).log();
      return;
    }
    // confirmation.getKey() is reached only after validate returned normally.
    sdk.doProvidePin(confirmation.getKey(), pin);
    KeystorageImpl.clear(pin);
  }

  @Override
  public final void enableAtcResynchronizationDuringNextLogin()
  {
    final SdkState state = context.getState();
    if (state == SdkState.UNINITIALIZED)
    {
      int ltLine = 10382;
      LogHelper.LOG.tag(TAG).msg(ltLine).log();
      sdkListener.onReport(AstDeviceType.VIRTUALDEVICE, //
          ErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
      ltLine += 1;
      LogHelper.LOG.tag(TAG).msg(ltLine).log();
      return;
    }
    sdk.enableAtcResynchronizationDuringNextLogin();
  }

  @Override
  public final void doGetReSynchronizationData()
  {
    final SdkState state = context.getState();
    if (state == SdkState.UNINITIALIZED)
    {
      int ltLine = 10380;
      LogHelper.LOG.tag(TAG).msg(ltLine).log();
      offlineListener.onGetReSynchronizationDataEnd(AstStatus.INVALID_STATE, null, -1);
      sdkListener.onReport(AstDeviceType.VIRTUALDEVICE, //
          ErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
      ltLine += 1;
      LogHelper.LOG.tag(TAG).msg(ltLine).log();
      return;
    }
    sdk.doGetReSynchronizationData();
  }

  @Override
  public final void doGenerateOtp(final byte[] transactionData)
  {
    final SdkState state = context.getState();
    if (state == SdkState.UNINITIALIZED)
    {
      int ltLine = 10376;
      LogHelper.LOG.tag(TAG).msg(ltLine).log();
      offlineListener.onGenerateOtpEnd(AstStatus.INVALID_STATE, null);
      sdkListener.onReport(AstDeviceType.VIRTUALDEVICE, //
          ErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
      ltLine += 1;
      LogHelper.LOG.tag(TAG).msg(ltLine).log();
      return;
    }
    // transactionData is passed through without any check in this class.
    sdk.doGenerateOtp(transactionData);
  }

  @Override
  public final void doGenerateSecureSequence(final byte[] transactionData)
  {
    final SdkState state = context.getState();
    if (state == SdkState.UNINITIALIZED)
    {
      int ltLine = 10378;
      LogHelper.LOG.tag(TAG).msg(ltLine).log();
      offlineListener.onGenerateSecureSequenceEnd(AstStatus.INVALID_STATE, null);
      sdkListener.onReport(AstDeviceType.VIRTUALDEVICE, //
          ErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
      ltLine += 1;
      LogHelper.LOG.tag(TAG).msg(ltLine).log();
      return;
    }
    sdk.doGenerateSecureSequence(transactionData);
  }
}
