/*
 * Tracks the broadcast receivers the SDK registers on the application context, under the enum
 * singleton's lock. unregisterReceiver calls Android only for a receiver still in the list, so an
 * unknown one is skipped.
 */
package app.activation;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.selrira.midapp.ast.sdk.sdkapi.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Receivers the SDK registers with the application context; release (on exit) unregisters those
 * still registered.
 */
public enum ResourceManager {
    INSTANCE;

    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        AppContext.INSTANCE.getContext().registerReceiver(receiver, filter);
        // Added only after Android accepted it, so a failed registration leaves the list
        // unchanged.
        receivers.add(receiver);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        if (receivers.remove(receiver)) {
            AppContext.INSTANCE.getContext().unregisterReceiver(receiver);
        }
    }

    public synchronized void release() {
        for (BroadcastReceiver receiver : receivers) {
            AppContext.INSTANCE.getContext().unregisterReceiver(receiver);
        }
        receivers.clear();
    }
}
