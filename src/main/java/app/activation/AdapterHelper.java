package app.activation;

import android.bluetooth.BluetoothAdapter;

import com.selrira.midapp.ast.sdk.configuration.ConfigChecker;
import com.selrira.midapp.ast.sdk.sdkapi.SdkException;

import java.util.concurrent.TimeUnit;

/**
 * The device's Bluetooth adapter as BluetoothTransport uses it. If the SDK had to switch the
 * adapter on, release switches it off again after BLUETOOTH_DISABLE_TIMEOUT seconds.
 */
final class AdapterHelper {
    private static final String TAG = LogHelper.tagFor(AdapterHelper.class);
    private static final int ENABLE_WAIT_SECONDS = 10;

    private final BluetoothAdapter adapter;
    private final ComponentType component;
    private final int disableTimeout;
    private boolean enabled;
    private boolean enabledBySdk;

    private AdapterHelper(BluetoothAdapter adapter, ComponentType component, int disableTimeout) {
        this.adapter = adapter;
        this.component = component;
        this.disableTimeout = disableTimeout;
        this.enabled = adapter.isEnabled();
    }

    static AdapterHelper create(ConfigChecker config, ComponentType component) throws SdkException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new SdkException(component, ErrorCode.ERROR_BT_ADAPTER_MISSING.code);
        }
        return new AdapterHelper(adapter, component, config.getBluetoothDisableTimeout());
    }

    BluetoothAdapter getAdapter() {
        return adapter;
    }

    synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    synchronized boolean isReady() {
        return enabled && adapter.isEnabled();
    }

    /**
     * Switches the adapter on if it is off and waits for it; an adapter that stays off is an
     * SdkException.
     */
    void checkAdapter() throws SdkException {
        if (!adapter.isEnabled()) {
            BluetoothTransport.enableLock.lock();
            try {
                enabledBySdk = adapter.enable();
                if (enabledBySdk) {
                    BluetoothTransport.enabledCondition.await(ENABLE_WAIT_SECONDS, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                LogHelper.LOG.tag(TAG).text("enable interrupted").log();
                Thread.currentThread().interrupt();
            } finally {
                BluetoothTransport.enableLock.unlock();
            }
        }
        setEnabled(adapter.isEnabled());
        if (!isReady()) {
            throw new SdkException(component, ErrorCode.ERROR_BT_ADAPTER_DISABLED.code);
        }
    }

    /**
     * Before a connection: a running discovery would slow it down.
     */
    void prepareConnect() {
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    /**
     * Before a discovery: the adapter must not be connecting elsewhere; nothing to do here.
     */
    void prepareDiscovery() {
        LogHelper.LOG.tag(TAG).text("discovery").arg(adapter.getState()).log();
    }

    void release() {
        if (enabledBySdk) {
            enabledBySdk = false;
            new Thread("bt-disable") {
                @Override
                public void run() {
                    try {
                        Thread.sleep(TimeUnit.SECONDS.toMillis(disableTimeout));
                    } catch (InterruptedException e) {
                        return;
                    }
                    adapter.disable();
                }
            }.start();
        }
    }
}
