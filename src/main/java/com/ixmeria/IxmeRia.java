/*
 * Cordova plugin that opens a camera scanner screen and streams scan results back to JavaScript.
 * execute handles "startScan" and "stopScan". startScan picks a locale from its first argument,
 * then does one of three things: starts ScannerActivity if the camera is allowed, asks for the
 * permission the first time, or afterwards shows a localized dialog that leads to the app's
 * settings page. Results come back from the scanner as CameraEvent objects on the default
 * EventBus, which this plugin joins on startScan and leaves in onDestroy, and each is relayed
 * through the most recent CallbackContext.
 */
package com.ixmeria;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class IxmeRia extends CordovaPlugin {
    private final int SCANNER_REQUEST_CODE = 1001;

    /**
     * Intent extra key shared with ScannerActivity, which reads the locale under it.
     */
    public final static String KEY_LOCALE = "key_locale";
    private static final String SHARED_PREF_NAME = "shared_pref_name";
    /**
     * Preference flag that reads as true while missing, meaning no permission request has been
     * made yet; onRequestPermissionResult writes false, after which a missing permission leads to
     * the settings dialog instead of the system prompt.
     */
    private static final String PERMISSION_REQUESTED = "permission_requested";
    /**
     * Overwritten on every execute call, so later events go to whichever call came last, including
     * a stopScan call.
     */
    private CallbackContext callbackContext;

    /**
     * Cleared by startScan and set by stopScan; while set, scanned lines (type 2) are dropped
     * instead of sent.
     */
    private boolean stopTriggered = false;
    private Resources localizedResources;
    /**
     * Kept between calls: a startScan without arguments reuses the previous locale, and only when
     * none was ever set does it fall back to "en".
     */
    private String locale;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;

        // Every action, even an unknown one, first answers NO_RESULT with keepCallback, which
        // holds the JavaScript callback open for the several results sent later.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        if (action.equals("startScan")) {
            SharedPreferences sharedPreferences = cordova.getActivity().getSharedPreferences(SHARED_PREF_NAME, Activity.MODE_PRIVATE);
            boolean isPermissionRequestFirstTime = sharedPreferences.getBoolean(PERMISSION_REQUESTED, true);

            stopTriggered = false;
            // EventBus throws if the same subscriber registers twice, so repeated startScan calls
            // check first.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            if (args != null && args.length() > 0) {
                // Any failure reading the first argument falls back to "en".
                try {
                    locale = args.getString(0);
                } catch (Throwable ex) {
                    locale = "en";
                }
            }
            if (locale == null) {
                locale = "en";
            }
            // Built before the permission checks because the dialog texts below are looked up
            // through it.
            this.localizedResources = getLocalizedResources(cordova.getActivity(), new Locale(locale));

            if (cordova.hasPermission(Manifest.permission.CAMERA)) {
                startScannerActivity();
            } else {
                // The first time, the system prompt is shown and its answer arrives in
                // onRequestPermissionResult; otherwise the user is offered the settings page, and
                // declining answers the call with ILLEGAL_ACCESS_EXCEPTION.
                if (isPermissionRequestFirstTime) {
                    cordova.requestPermission(this, SCANNER_REQUEST_CODE, Manifest.permission.CAMERA);
                } else {
                    new AlertDialog.Builder(cordova.getActivity())
                        .setTitle(getStringResourceByName("POPUP.CAMERAACCESS2.TITLE"))
                        .setMessage(getStringResourceByName("POPUP.CAMERAACCESS2.TEXT"))
                        .setPositiveButton(getStringResourceByName("POPUP.CAMERAACCESS2.BUTTON.YES"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                openPermissionSettings(cordova.getActivity());
                            }
                        }).setNegativeButton(getStringResourceByName("POPUP.CAMERAACCESS2.BUTTON.NO"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION));
                        }
                    }).show();
                }
            }
        } else if (action.equals("stopScan")) {
            stopTriggered = true;
            // event type 1 closes the scanner activity
            EventBus.getDefault().post(new CameraEvent(1));
            // Sent without keepCallback, so this stopScan callback is finished with OK.
            this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void startScannerActivity() {
        Intent intent = new Intent(this.cordova.getActivity(), ScannerActivity.class);
        intent.putExtra(KEY_LOCALE, locale);
        this.cordova.getActivity().startActivity(intent);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);

        SharedPreferences sharedPreferences = cordova.getActivity().getSharedPreferences(SHARED_PREF_NAME, Activity.MODE_PRIVATE);
        // Recorded whatever the answer, so later denials go through the settings dialog.
        sharedPreferences.edit().putBoolean(PERMISSION_REQUESTED, false).apply();

        // An empty grantResults, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScannerActivity();
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION));
        }
    }

    public static void openPermissionSettings(Activity context) {
        final String appId = context.getPackageName();
        // The data URI is "package:" plus this app's package name, which selects the app's details
        // page in system settings, where the camera can be granted by hand.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + appId));
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * MAIN mode delivers events on the UI thread, whatever thread posted them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraEventReceived(CameraEvent cameraEvent) {
        // type 2 carries a scanned line, type 1 an error
        if (cameraEvent.getType() == 2 && !stopTriggered) {
            String source = (String) cameraEvent.getObject();
            PluginResult result = new PluginResult(PluginResult.Status.OK, source);
            // keepCallback lets every further scanned line use the same callback; the ERROR result
            // below omits it and so ends the callback.
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } else if (cameraEvent.getType() == 1) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, (String) cameraEvent.getObject()));
        }
    }

    private Resources getLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        // Copied so that setting the locale doesn't change the activity's own configuration; the
        // localized Resources come from a separate context.
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    private String getStringResourceByName(String aString) {
        String packageName = cordova.getActivity().getPackageName();
        // A fully qualified name such as "<package>:string/POPUP.CAMERAACCESS2.TITLE" needs no
        // type or package arguments, hence the nulls. An unknown name yields id 0, and
        // getString(0) throws Resources.NotFoundException.
        int resId = localizedResources.getIdentifier(packageName + ":string/" + aString, null, null);
        return localizedResources.getString(resId);
    }
}
