/*
 * Forwards every update callback to a replaceable current listener, logging the device and status
 * first. The current listener starts as the default passed to the constructor, and
 * setCurrentListener(null) restores that default. currentListener therefore stays non-null as long
 * as the default is non-null.
 */
package app.activation;

import com.selrira.midapp.ast.api.AstUpdateListener;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateType;

public class UpdateListenerForwarder implements AstUpdateListener
{
  private static final String TAG = LogHelper.tagFor(UpdateListenerForwarder.class);

  private final AstUpdateListener defaultListener;
  /**
   * Not final: a swap through setCurrentListener takes effect from the next forwarded callback.
   */
  private AstUpdateListener currentListener;

  public UpdateListenerForwarder(AstUpdateListener defaultListener)
  {
    this.defaultListener = defaultListener;
    this.currentListener = defaultListener;
  }

  public final AstUpdateListener getDefaultListener()
  {
    return defaultListener;
  }

  public final void setCurrentListener(AstUpdateListener currentListener)
  {
    // Null means to go back to the default listener, not to have no listener.
    if (currentListener == null)
    {
      this.currentListener = defaultListener;
    }
    else
    {
      this.currentListener = currentListener;
    }
  }

  @Override
  public void onOpenInfoUrlEnd(AstDeviceType deviceId, AstUpdateStatus updateStatus)
  {
    int lineNo = 10299;
    LogHelper.LOG.tag(TAG).msg(lineNo).arg(deviceId).msg(lineNo + 1).arg(updateStatus).msg(lineNo + 2).log();
    currentListener.onOpenInfoUrlEnd(deviceId, updateStatus);
  }

  @Override
  public void onUpdateBegin(AstDeviceType deviceId, AstUpdateStatus updateStatus)
  {
    int lineNo = 10296;
    LogHelper.LOG.tag(TAG).msg(lineNo).arg(deviceId).msg(lineNo + 1).arg(updateStatus).msg(lineNo + 2).log();
    currentListener.onUpdateBegin(deviceId, updateStatus);
  }

  @Override
  public void onUpdateInformationAvailable(AstDeviceType deviceId,//
      AstStatus status, String updateName, //
      String updateVersion, AstUpdateType updateType, int downloadSize)
  {
    int lineNo = 10302;
    LogHelper.LOG.tag(TAG).msg(lineNo).arg(deviceId).msg(lineNo + 1).arg(status).msg(lineNo + 2).log();
    // Only the device and status are logged; name, version, type and size go straight to the
    // listener.
    currentListener.onUpdateInformationAvailable(deviceId, status, //
        updateName, updateVersion, updateType, downloadSize);
  }
}
