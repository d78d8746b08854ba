/*
 * Turns native update callbacks into AstUpdateListener calls, holding pending state in static
 * fields that all instances share. The three nested callback classes, listed by
 * getCallbackClasses, convert integer ids to enums and forward to the listener set by the latest
 * constructor. On any Throwable they log and raise an SDK alert with their own UpdateErrorCode.
 * Update information is delivered only after two events for the same slot, onReportUpdate and
 * handleInformationAvailable, in either order. The first event leaves a pending UpdateInfo; the
 * second dispatches it and clears the slot.
 */
package app.activation;

import com.selrira.midapp.ast.api.AstUpdateListener;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateType;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.util.ArrayList;
import java.util.List;

public class UpdateDispatcher
{
  private static final String TAG = LogHelper.tagFor(UpdateDispatcher.class);

  /**
   * Static, so constructing a new dispatcher replaces the listener for every callback. Until then
   * it is null, and the nested handlers end in their catch blocks.
   */
  static AstUpdateListener listener;
  /**
   * Pending slot for MIDENTITY; null means neither event of the pair has arrived yet.
   */
  static UpdateInfo midentityInfo;
  /**
   * Pending slot shared by every device type other than MIDENTITY.
   */
  static UpdateInfo otherInfo;

  public static void checkPendingUpdate()
  {
    SdkInterface si = new SdkInterface();
    // Only a return of -1 triggers the replay below; any other value leaves the callbacks
    // untouched.
    int pendingInfo = si.nb_15();
    if (pendingInfo == -1)
    {
      String[] args = si.nb_12(0L);

      UpdateBeginCallback.handleUpdateBegin(//
          (Integer) (Object) args[0], (Integer) (Object) args[1]);
      OpenInfoUrlCallback.handleOpenInfoUrlEnd(//
          (Integer) (Object) args[0], (Integer) (Object) args[1]);
      // All three callbacks receive the same device and status, taken from args[0] and args[1].
      InformationAvailableCallback.handleInformationAvailable(//
          (Integer) (Object) args[0], (Integer) (Object) args[1], //
          args[2], args[3], //
          (Integer) (Object) args[4], (Integer) (Object) args[5]);
    }
  }

  public UpdateDispatcher(AstUpdateListener updateListener)
  {
    UpdateDispatcher.listener = updateListener;
  }

  public static void onReportUpdate(AstDeviceType deviceId)
  {
    int ltLine = 10292;
    LogHelper.LOG.tag(TAG).msg(ltLine).arg(deviceId).log();

    // Example: for MIDENTITY with an empty slot, a blank UpdateInfo is stored, and a later
    // handleInformationAvailable fills and dispatches it. If the information arrived first, this
    // call dispatches the filled slot and resets it to null.
    if (deviceId == AstDeviceType.MIDENTITY)
    {
      if (midentityInfo != null)
      {
        // both update information are ready, deliver the result
        dispatchUpdateInfo(midentityInfo);
        midentityInfo = null;
      }
      else
      {
        // The blank object's fields stay null until handleInformationAvailable calls set on it.
        midentityInfo = new UpdateInfo();
      }
    }
    else
    {
      if (otherInfo != null)
      {
        // both update information are ready, deliver the result
        dispatchUpdateInfo(otherInfo);
        otherInfo = null;
      }
      else
      {
        otherInfo = new UpdateInfo();
      }
    }
  }

  private static void dispatchUpdateInfo(UpdateInfo updateInfo)
  {
    // Without a listener the information is only logged, and the caller still clears the slot.
    if (UpdateDispatcher.listener != null)
    {
      int ltLine = 10293;
      LogHelper.LOG.tag(TAG).msg(ltLine).text(updateInfo.toString()).msg(ltLine + 1).log();
      UpdateDispatcher.listener.onUpdateInformationAvailable(//
          updateInfo.deviceType, updateInfo.status, //
          updateInfo.name, updateInfo.version, //
          updateInfo.updateType, updateInfo.size);
    }
    else
    {
      LogHelper.LOG.tag(TAG).msg(10295).log();
    }
  }

  public static class UpdateBeginCallback
  {
    public static void handleUpdateBegin(int deviceId, int status)
    {
      try
      {
        // find is called inside the try, so an unknown id and a listener exception both end in the
        // alert below instead of propagating to the caller.
        final AstDeviceType deviceType = AstDeviceType.find(deviceId);
        final AstUpdateStatus beginStatus = AstUpdateStatus.find(status);
        int ltLine = 10279;
        LogHelper.LOG.tag(TAG).msg(ltLine).arg(deviceType).msg(ltLine + 1).arg(beginStatus).msg(ltLine + 2).log();
        UpdateDispatcher.listener.onUpdateBegin(deviceType, beginStatus);
      }
      catch (Throwable thrown)
      {
        int ltLine = 10282;
        LogHelper.LOG.tag(TAG).msg(ltLine).error(thrown).msg(ltLine + 1).log();
        // A new SdkInterface is created for the alert, and VIRTUALDEVICE is used as its device
        // whatever deviceId was.
        SdkInterface sdk = new SdkInterface();
        AstDeviceType alertDevice = AstDeviceType.VIRTUALDEVICE;
        sdk.doAlert(alertDevice.getKey(), //
            ComponentType.JNI_UPDATE_LISTENER.getCode(), //
            UpdateErrorCode.UNCHECKED_EXCEPTION_ON_UPDATE_BEGIN.code);
      }
    }
  }

  public static class OpenInfoUrlCallback
  {
    public static void handleOpenInfoUrlEnd(int deviceId, int status)
    {
      try
      {
        final AstDeviceType deviceType = AstDeviceType.find(deviceId);
        final AstUpdateStatus beginStatus = AstUpdateStatus.find(status);
        int ltLine = 10284;
        LogHelper.LOG.tag(TAG).msg(ltLine).arg(deviceType).msg(ltLine + 1).arg(beginStatus).msg(ltLine + 2).log();
        UpdateDispatcher.listener.onOpenInfoUrlEnd(deviceType, beginStatus);
      }
      catch (Throwable thrown)
      {
        int ltLine = 10287;
        LogHelper.LOG.tag(TAG).msg(ltLine).error(thrown).msg(ltLine + 1).log();
        SdkInterface sdk = new SdkInterface();
        AstDeviceType alertDevice = AstDeviceType.VIRTUALDEVICE;
        sdk.doAlert(alertDevice.getKey(), //
            ComponentType.JNI_UPDATE_LISTENER.getCode(), //
            UpdateErrorCode.UNCHECKED_EXCEPTION_ON_OPEN_INFO_URL_END.code);
      }
    }
  }

  public static class InformationAvailableCallback
  {
    public static void handleInformationAvailable(int deviceId, int status, //
        String name, String version, int updateType, int size)
    {
      try
      {
        final AstDeviceType deviceType = AstDeviceType.find(deviceId);
        int ltLine = 10289;
        LogHelper.LOG.tag(TAG).msg(ltLine).arg(deviceType).log();

        // The device type picks the slot: MIDENTITY uses midentityInfo and every other type uses
        // otherInfo.
        if (deviceType == AstDeviceType.MIDENTITY)
        {
          if (midentityInfo != null)
          {
            // An existing slot means onReportUpdate came first, so the completed information is
            // delivered at once.
            midentityInfo.set(AstDeviceType.find(deviceId), AstStatus.find(status), //
                AstUpdateType.find(updateType), name, version, size);
            // both update information are ready, deliver the result
            dispatchUpdateInfo(midentityInfo);
            midentityInfo = null;
          }
          else
          {
            // The information came first, so it is stored fully populated to wait for
            // onReportUpdate to dispatch it.
            midentityInfo = new UpdateInfo(//
                AstDeviceType.find(deviceId), AstStatus.find(status), //
                AstUpdateType.find(updateType), name, version, size);
          }
        }
        else
        {
          if (otherInfo != null)
          {
            otherInfo.set(AstDeviceType.find(deviceId), AstStatus.find(status), //
                AstUpdateType.find(updateType), name, version, size);
            // both update information are ready, deliver the result
            dispatchUpdateInfo(otherInfo);
            otherInfo = null;
          }
          else
          {
            otherInfo = new UpdateInfo(//
                AstDeviceType.find(deviceId), AstStatus.find(status), //
                AstUpdateType.find(updateType), name, version, size);
          }
        }
      }
      catch (Throwable thrown)
      {
        int ltLine = 10290;
        LogHelper.LOG.tag(TAG).msg(ltLine).error(thrown).msg(ltLine + 1).log();
        SdkInterface sdk = new SdkInterface();
        AstDeviceType alertDevice = AstDeviceType.VIRTUALDEVICE;
        sdk.doAlert(alertDevice.getKey(), //
            ComponentType.JNI_UPDATE_LISTENER.getCode(), //
            UpdateErrorCode.UNCHECKED_EXCEPTION_ON_UPDATE_INFORMATION_AVAILABLE.code);
      }
    }
  }

  /**
   * Each entry comes from ClassNames.entryFor, in this order: update begin, open-info-URL end,
   * information available.
   */
  public static Object[][] getCallbackClasses()
  {
    List<Object[]> classList = new ArrayList<Object[]>();
    classList.add(ClassNames.entryFor(UpdateBeginCallback.class));
    classList.add(ClassNames.entryFor(OpenInfoUrlCallback.class));
    classList.add(ClassNames.entryFor(InformationAvailableCallback.class));
    Object[][] result = new Object[classList.size()][];
    classList.toArray(result);
    return result;
  }
}
