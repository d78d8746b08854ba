/*
 * Watches the network while running. On each connectivity broadcast it reads the active network,
 * maps it to CONNECTED or DISCONNECTED and passes both keys to SdkCallbackBridge for the virtual
 * device. The receiver is registered in onCreate and unregistered in onDestroy, so reports arrive
 * only between start and stop. Binding is not offered.
 */
package com.selrira.midapp.ast.sdk.connection;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.sdk.sdkapi.SdkCallbackBridge;

import app.activation.LogHelper;

/**
 * Runs while the SDK is created and not exited (AstSdkImpl starts and stops it) and reports each
 * change of the network connection to the listener as onServerConnection.
 */
public class ConnectionDetectorService extends Service {
    private static final String TAG = LogHelper.tagFor(ConnectionDetectorService.class);

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager, no active network, or a network that exists but is
            // not connected all count as DISCONNECTED.
            NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
            AstConnectionState state = network != null && network.isConnected()
                    ? AstConnectionState.CONNECTED : AstConnectionState.DISCONNECTED;
            LogHelper.LOG.tag(TAG).text("connection").arg(state).log();
            // Keys rather than enum values are passed, the form the native side uses, and the
            // device is always the virtual device.
            SdkCallbackBridge.ServerConnectionCallback.dispatch(AstDeviceType.VIRTUALDEVICE.getKey(), state.getKey());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
