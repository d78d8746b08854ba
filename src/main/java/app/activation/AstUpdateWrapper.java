/*
 * Guards the two update requests before handing them to the native SDK interface. Each request
 * reads the state from the shared configuration object and checks it. It first rejects an
 * uninitialized SDK, then a null device, and only then forwards the device key to SdkInterface. A
 * rejection tells the update listener with a status, reports an error code to the SDK listener and
 * logs, without calling the SDK. The static factory builds a view intent that can start in a new
 * task.
 */
package app.activation;

import android.content.Intent;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.AstUpdate;
import com.selrira.midapp.ast.api.AstUpdateListener;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstUpdateStatus;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.ErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;
import com.selrira.midapp.ast.sdk.sdkapi.SdkState;

public final class AstUpdateWrapper implements AstUpdate
{
  private final AstSdkImpl config;
  private final AstUpdateListener updateListener;
  private final AstSdkListener sdkListener;
  private final SdkInterface sdk = new SdkInterface();

  public AstUpdateWrapper(AstSdkImpl config, //
      AstUpdateListener updateListener, AstSdkListener sdkListener)
  {
    this.config = config;
    this.updateListener = updateListener;
    this.sdkListener = sdkListener;
  }

  @Override
  public final void doStartUpdate(final AstDeviceType deviceId)
  {
    LogHelper.LOG.tag("API").msg(10305).arg(deviceId).msg(10306).log();
    final SdkState state = config.getState();
    // The state check runs before the null check, so an uninitialized SDK called with a null
    // device reports INVALID_STATE, not INVALID_DEVICE.
    if (state == SdkState.UNINITIALIZED)
    {
      int ltLine = 10307;
      updateListener.onUpdateBegin(deviceId, AstUpdateStatus.INVALID_STATE);
      sdkListener.onReport(deviceId, ErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
      LogHelper.LOG.tag("API").msg(ltLine).arg(AstUpdateStatus.INVALID_STATE).msg(ltLine + 1).log();
      return;
    }
    // deviceId is null on this path, so both listeners receive null as the device and must accept
    // it.
    if (deviceId == null)
    {
      int ltLine = 10309;
      updateListener.onUpdateBegin(deviceId, AstUpdateStatus.INVALID_DEVICE);
      sdkListener.onReport(deviceId, ErrorCode.INVALID_DEVICE_TYPE.getCode());
      LogHelper.LOG.tag("API").msg(ltLine).arg(AstUpdateStatus.INVALID_DEVICE).msg(ltLine + 1).log();
      return;
    }
    sdk.doStartUpdate(deviceId.getKey());
    LogHelper.LOG.tag("API").msg(10311).log();
  }

  @Override
  public final void doOpenInfoUrl(final AstDeviceType deviceId)
  {
    LogHelper.LOG.tag("API").msg(10312).log();
    final SdkState state = config.getState();
    // Uses the same guard order as doStartUpdate, but rejections are reported through
    // onOpenInfoUrlEnd instead of onUpdateBegin.
    if (state == SdkState.UNINITIALIZED)
    {
      int ltLine = 10313;
      updateListener.onOpenInfoUrlEnd(deviceId, AstUpdateStatus.INVALID_STATE);
      sdkListener.onReport(deviceId, ErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
      LogHelper.LOG.tag("API").msg(ltLine).arg(AstUpdateStatus.INVALID_STATE).msg(ltLine + 1).log();
      return;
    }
    if (deviceId == null)
    {
      int ltLine = 10315;
      updateListener.onOpenInfoUrlEnd(deviceId, AstUpdateStatus.INVALID_DEVICE);
      sdkListener.onReport(deviceId, ErrorCode.INVALID_DEVICE_TYPE.getCode());
      LogHelper.LOG.tag("API").msg(ltLine).arg(AstUpdateStatus.INVALID_DEVICE).msg(ltLine + 1).log();
      return;
    }
    sdk.doOpenInfoUrl(deviceId.getKey());
    LogHelper.LOG.tag("API").msg(10317).log();
  }

  public static Intent createInfoUrlIntent()
  {
    // No data URI is set, so callers must add the URL before starting it. FLAG_ACTIVITY_NEW_TASK
    // lets the intent be started from a context that is not an activity.
    final Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }
}
