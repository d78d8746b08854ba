/*
 * Starts an identity session through an SDK from a JavaScript call and later answers that same
 * call with the session outcome. execute stores the callback, keeps it open with a pending result
 * and registers this plugin for activity results; then, for "startIdent", it reads the token from
 * the second argument, configures the SDK and starts it. onActivityResult answers the stored
 * callback, so execute must have run first.
 */
package com.elvevik;

import android.content.Intent;

import de.valvidex.sdk.IDnowSDK;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ElveVik extends CordovaPlugin {

    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Kept so onActivityResult can answer this same JavaScript call later.
        this.callbackContext = callbackContext;
        boolean actionValid = false;

        // A pending result with keep-callback set leaves the callback open, so the final OK or
        // ERROR sent from onActivityResult still reaches the caller.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        // Routes the activity result to this plugin's onActivityResult.
        cordova.setActivityResultCallback(this);

        // Any other action leaves actionValid false, so execute returns false to Cordova.
        if (action.equals("startIdent")) {
            try {
                // Throws JSONException when fewer than two arguments are given, which sends
                // JSON_EXCEPTION below.
                String token = args.getString(1);
                // the first argument must be present, its value is not used
                args.getString(0);

                IDnowSDK.getInstance().initialize(cordova.getActivity(), token);
                IDnowSDK.setTransactionToken(token, cordova.getActivity());
                IDnowSDK.setShowVideoOverviewCheck(false, cordova.getActivity());
                IDnowSDK.setShowErrorSuccessScreen(false, cordova.getActivity());

                IDnowSDK.getInstance().start(IDnowSDK.getTransactionToken(cordova.getActivity()));

                actionValid = true;
            } catch (JSONException ex) {
                // The action was recognised and its error has already been reported, so execute
                // still returns true.
                actionValid = true;
                PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
                this.callbackContext.sendPluginResult(result);
            } catch (Exception ex) {
                actionValid = true;
                PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                this.callbackContext.sendPluginResult(result);
            }
        }

        return actionValid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 is answered, and only result code 2 counts as success.
        if (requestCode == 2) {
            // Defaults to an empty string, so a null intent still gives a string payload.
            String transactionToken = "";
            if (data != null) {
                transactionToken = data.getStringExtra("resultDataTransactionToken");
            }
            if (resultCode == 2) {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, transactionToken));
            } else {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, transactionToken));
            }
        }
    }
}
