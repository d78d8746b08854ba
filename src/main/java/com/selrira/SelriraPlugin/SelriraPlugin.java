/*
 * Exposes seven named actions to JavaScript and drives the SDK through activation, login, pin
 * change and transaction confirmation. On first use, execute creates the SDK on the UI thread. It
 * then queues each action on a single worker thread that first waits for that creation, so actions
 * run one at a time in call order. Each action replaces the stored callback, and every later
 * result goes to it. Init parameters are set only by deviceIsActivated when it gets three
 * arguments; other actions reuse them.
 */
package com.selrira.SelriraPlugin;

import android.os.Build;
import android.util.Log;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstPropertyFlags;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.AstSdkFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova bridge to the SDK. Actions store their inputs in SelriraData and re-initialise the SDK;
 * the SDK then calls back through SDKEventListener, which reads that data.
 */
public class SelriraPlugin extends CordovaPlugin implements SDKListener.SDKEventListener {
	
	private static final String ACTION_ON_TRANSACTION = "onTransaction";
	private static final String ACTION_CONFIRM = "confirm";
	private static final String ACTION_REQUIRED_PIN = "requiredPin";
	private static final String ACTION_CHANGE_PIN = "changePin";
	private static final String ACTION_LOGIN_WITH_PIN = "loginWithPin";
	private static final String ACTION_ACTIVATE_WITH_ACTIVATIONCODE_PIN_AND_USERNAME = "activateWithActivationcodePinAndUsername";
	private static final String ACTION_DEVICE_IS_ACTIVATED = "deviceIsActivated";
	/**
	 * Lock and monitor shared by the UI-thread creation and the worker-thread wait.
	 */
	private final Object syncObject = new Object();
	private final SelriraData.Holder selriraData = SelriraData.Holder.getInstance();
	private String selriraLanguage, selriraAppName, selriraInitVersion;
	private CallbackContext callbackContext;
	private AstSdk astSdk;
	/**
	 * A single thread keeps actions in call order; the same executor is handed to SDKListener.
	 */
	private Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Volatile so the outer unlocked checks see the flag set on the UI thread.
	 */
	private volatile boolean isSdkInitialized = false;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.d("SelriraPlugin", "enter execute: " + action);

		if (!isSdkInitialized) {
			cordova.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					synchronized (syncObject) {
						if (!isSdkInitialized) {
							astSdk = AstSdkFactory.getSdk(cordova.getActivity().getApplicationContext(), new SDKListener(SelriraPlugin.this, executor));
							isSdkInitialized = true;
						}
						// Notifies even when the SDK already existed, so a worker that began
						// waiting meanwhile is still woken.
						syncObject.notify();
					}
				}
			});
		}

		executor.execute(new Runnable() {

			@Override
			public void run() {
				// wait until the SDK has been created on the UI thread
				if (!isSdkInitialized) {
					// Rechecking under the lock is needed because the notify also happens under
					// it; if creation finished after the outer check, the worker skips the wait
					// instead of blocking forever.
					synchronized (syncObject) {
						if (!isSdkInitialized) {
							try {
								syncObject.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Results raised later by SDK events go to the callback of the most recent action.
				SelriraPlugin.this.callbackContext = callbackContext;
				try {
					if (ACTION_DEVICE_IS_ACTIVATED.equals(action)) {
						SelriraPlugin.this.checkAuthenticated(args);
					} else if (ACTION_ACTIVATE_WITH_ACTIVATIONCODE_PIN_AND_USERNAME.equals(action)) {
						SelriraPlugin.this.authenticate(args);
					} else if (ACTION_LOGIN_WITH_PIN.equals(action)) {
						SelriraPlugin.this.loginWithPin(args);
					} else if (ACTION_CHANGE_PIN.equals(action)) {
						SelriraPlugin.this.changePin(args);
					} else if (ACTION_REQUIRED_PIN.equals(action)) {
						SelriraPlugin.this.requiredPin(args);
					} else if (ACTION_CONFIRM.equals(action)) {
						SelriraPlugin.this.confirm(args);
					} else if (ACTION_ON_TRANSACTION.equals(action)) {
						SelriraPlugin.this.onTransaction(args);
					} else {
						// Unknown actions still make execute return true; the error goes through
						// the callback instead.
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "action '" + action + "' not supported!"));
					}
				} catch (JSONException | NumberFormatException e) {
					// NumberFormatException can come from confirm parsing its argument.
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "invalid arguments " + e.getLocalizedMessage()));
				}
			}
		});

		return true;
	}

	/**
	 * Exits any running session first so each action starts from a fresh init. On failure it exits
	 * again and sends the status key as an error. Only requiredPin uses the returned flag.
	 */
	private boolean initSdk() {
		astSdk.exit(0);
		final AstStatus result = astSdk.init(selriraLanguage, Utils.parseSelriraInitVersion(selriraInitVersion), selriraAppName);
		if (result != AstStatus.OK) {
			astSdk.exit(0);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.getKey()));
		}
		return result == AstStatus.OK;
	}

	private void checkAuthenticated(final JSONArray args) throws JSONException {
		// With any other argument count, the stored values are kept, and they are null before the
		// first three-argument call.
		if (args.length() == 3) {
			selriraInitVersion = args.getString(0);
			selriraAppName = args.getString(1);
			selriraLanguage = args.getString(2);
		}
		// Flags are set before init so the listener callbacks see auth-check mode rather than a
		// flow left over from an earlier action.
		selriraData.setShouldOnlyCheckAuthState(true).setDoPinChange(false);
		initSdk();
	}

	private void authenticate(final JSONArray args) throws JSONException {
		// Expected arguments: activation code, pin, user id.
		selriraData
		.setShouldOnlyCheckAuthState(false)
		.setDoPinChange(false)
		.setActivationCode(args.getString(0))
		.setPin(args.getString(1))
		.setUserId(args.getString(2));
		initSdk();
	}

	private void loginWithPin(final JSONArray args) throws JSONException {
		selriraData
		.setShouldOnlyCheckAuthState(false)
		.setDoPinChange(false)
		.setPin(args.getString(0));
		initSdk();
	}

	private void changePin(final JSONArray args) throws JSONException {
		// Expected arguments: old pin, then new pin.
		selriraData
		.setShouldOnlyCheckAuthState(false)
		.setDoPinChange(true)
		.setOldPin(args.getString(0))
		.setNewPin(args.getString(1));
		initSdk();
	}

	private void requiredPin(final JSONArray args) throws JSONException {
		// The pin is answered only after a successful init and when exactly one argument is given.
		if (initSdk() && args.length() == 1) {
			final String pin = args.getString(0);
			astSdk.doPinRequired(AstDeviceType.VIRTUALDEVICE, AstConfirmation.OK, pin.toCharArray());
		}
	}

	private void confirm(final JSONArray args) throws JSONException {
		// For example, "1" gives OK, "0" or "2" gives CANCEL, and "x" throws
		// NumberFormatException, which execute reports. The display data sent is the text stored
		// by updateDisplayData.
		if (args.length() == 1) {
			final String confirm = args.getString(0);
			final int textualConfirm = Integer.parseInt(confirm);
			final boolean isConfirm = textualConfirm == 1;

			astSdk.doTransaction(AstDeviceType.VIRTUALDEVICE, isConfirm ? AstConfirmation.OK : AstConfirmation.CANCEL, selriraData.getData().displayData);
		}
	}

	private void onTransaction(final JSONArray args) {
	}

	@Override
	public void sendResult(PluginResult pluginResult) {
		// getStatus returns an int, so it is compared with the ordinal; error results also end the
		// SDK session.
		sendResult(pluginResult, pluginResult.getStatus() == PluginResult.Status.ERROR.ordinal());
	}

	@Override
	public void sendResult(PluginResult pluginResult, boolean shouldExit) {
		if (shouldExit) {
			astSdk.exit(0);
		}
		callbackContext.sendPluginResult(pluginResult);
	}

	@Override
	public void updatePin() {
		// After a pin change, the new pin becomes the pin that sdkDoLogin uses later.
		selriraData.setPin(selriraData.getData().newPin);
	}

	@Override
	public void updateDisplayData(final String displayData) {
		selriraData.setDisplayData(displayData);
	}

	@Override
	public boolean shouldOnlyCheckAuthState() {
		return selriraData.getData().shouldOnlyCheckAuthState;
	}

	@Override
	public boolean isPinChange() {
		return selriraData.getData().doPinChange;
	}

	@Override
	public void sdkDoActivation() {
		// Reads one snapshot so the code, pin and user id all come from the same state. It
		// requires authenticate to have stored them first.
		final SelriraData data = selriraData.getData();
		final String code = data.activationCode;
		final String pin = data.pin;

		astSdk.doActivation(AstDeviceType.VIRTUALDEVICE, pin.toCharArray(), data.userId, code.toCharArray());
	}

	@Override
	public void sdkDoLogin(final String userId) {
		final String pin = selriraData.getData().pin;
		// Uses the stored pin with the user id supplied by the listener.
		astSdk.doLogin(AstDeviceType.VIRTUALDEVICE, pin.toCharArray(), userId);
	}

	@Override
	public void sdkDoPinChangeRequest() {
		astSdk.doPinChangeRequest(AstDeviceType.VIRTUALDEVICE);
	}

	@Override
	public void sdkDoPinChange() {
		final SelriraData data = selriraData.getData();
		final String oldPin = data.oldPin;
		final String newPin = data.newPin;

		astSdk.doPinChange(AstDeviceType.VIRTUALDEVICE, AstConfirmation.OK, oldPin.toCharArray(), newPin.toCharArray());
	}

	@Override
	public void sdkDoSetProperty() {
		final String model = Build.MODEL;
		// Sends the device model as a property, encoded as bytes in the platform default charset.
		astSdk.doSetProperty(AstDeviceType.VIRTUALDEVICE, "KS.DeviceName", model.getBytes(), AstPropertyType.UTF8STRING, AstPropertyOwner.OWNER_DEVICE, 20,
				AstPropertyFlags.CONFIDENTIAL);
	}

}
