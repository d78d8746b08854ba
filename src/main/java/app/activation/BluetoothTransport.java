/*
 * Manages a Bluetooth link to a paired hardware device: finding paired devices in range,
 * connecting to one by name, running a challenge exchange that seeds a SecureChannel, and then
 * relaying encrypted request/response traffic and a few fixed commands. The first connect() or
 * discover() calls initialize() while state is UNINITIALIZED; it creates the socket, registers
 * both broadcast receivers and fetches the adapter, and release() undoes this. The receivers turn
 * adapter and device broadcasts into signals on lock/condition pairs that discover() and
 * cancelDiscoveryAndWait() wait on, and fill foundNames. connectionLock serializes connect,
 * discover, transceive and release. Failures are reported through SdkInterface alerts, with -1 or
 * null as the return value.
 */
package app.activation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;

import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.sdk.configuration.ConfigChecker;
import com.selrira.midapp.ast.sdk.sdkapi.SdkException;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothTransport {
    private static final String TAG = LogHelper.getTag(BluetoothTransport.class);

    /**
     * Created by initialize() and closed by release(); transceive and connect use it while holding
     * connectionLock, and the fixed commands reach it through CommandSender.
     */
    private BluetoothSocket socket;
    private SdkInterface sdk;
    /**
     * Lifecycle value changed only through setState(); transceive refuses to send while it is
     * UNINITIALIZED, UNCONNECTED or FINAL_STATE.
     */
    private ConnectionState state;
    private ConfigChecker config;
    private AdapterHelper adapterHelper;
    /**
     * Names of found devices that are also bonded; emptied on each discovery start, and a set so a
     * device reported twice counts once in the early-cancel check.
     */
    private Set<String> foundNames;
    /**
     * Created by connect() after a successful challenge; its counter moves on with every encrypt
     * and decrypt, so calls must stay in step with the peer.
     */
    private SecureChannel session;

    /**
     * Static, so it is shared by every instance; set by initialize() and read by connect, discover
     * and the ACTION_FOUND handling.
     */
    private static BluetoothAdapter adapter;

    /**
     * Registered in initialize() with the actions from adapterActions() and unregistered in
     * release().
     */
    private final BroadcastReceiver stateReceiver; // receives adapter state changes
    private final BroadcastReceiver deviceReceiver; // receives Bluetooth events

    /**
     * Builds locks and receivers only; nothing is registered and no Bluetooth call is made, so the
     * first connect() or discover() must run initialize().
     */
    public BluetoothTransport(ConfigChecker configChecker) {

        new LinkedBlockingQueue<Object[]>();
        foundNames = new HashSet<>();
        discoveryStartLock = new ReentrantLock();
        discoveryStarted = discoveryStartLock.newCondition();
        discoveryFinishedLock = new ReentrantLock();
        discoveryFinished = discoveryFinishedLock.newCondition();
        // Fair lock, so threads waiting for the connection get it in arrival order; connect() also
        // inspects its queue.
        connectionLock = new ReentrantLock(true);
        sdk = new SdkInterface();

        // Gives the anonymous receivers a plain reference to this instance.
        final BluetoothTransport _this = this;

        stateReceiver = new BroadcastReceiver() {

            @Override
            public final void onReceive(final Context context, final Intent intent) {

                final String action = intent.getAction();
                LogHelper.LOG.tag(TAG).append(10670).appendValue(action).log();

                // The same action set that built the registration filter is used here, so only
                // those actions are handled.
                if (adapterActions().contains(action)) { // is this action related to Android or Bluetooth adapter?

                    // signal() wakes at most one waiter, in discover() or
                    // cancelDiscoveryAndWait(); if nobody is waiting the signal is lost and
                    // waiters fall back on their timeouts.
                    if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        // discovery finished
                        try {
                            discoveryFinishedLock.lock();
                            discoveryFinished.signal();
                        }
                        finally {
                            discoveryFinishedLock.unlock();
                        }

                    } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                        // discovery started
                        try {
                            // Clearing foundNames here means each discovery run counts found
                            // devices from zero.
                            discoveryStartLock.lock();
                            discoveryStarted.signal();
                            _this.foundNames.clear();
                        }
                        finally {
                            discoveryStartLock.unlock();
                        }

                    } else if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equals(action)) {
                        // local name changed

                    } else if (BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(action)) {
                        // user request for discoverable

                    } else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
                        // user request for enable

                    } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                        // scan mode changed

                    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        // adapter state changed
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        // A missing EXTRA_STATE yields BluetoothAdapter.ERROR, which falls through
                        // to the default branch and does nothing.
                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                                // adapter turned off
                                LogHelper.LOG.tag(TAG).append(10671).log();
                                // Marks the helper as disabled before waking any thread waiting on
                                // the static disabledCondition.
                                adapterHelper.setEnabled(false);
                                try {
                                    disabledLock.lock();
                                    disabledCondition.signal();
                                }
                                finally {
                                    disabledLock.unlock();
                                }
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                // adapter turning off
                                LogHelper.LOG.tag(TAG).append(10672).log();
                                break;
                            case BluetoothAdapter.STATE_ON:
                                // adapter turned on
                                LogHelper.LOG.tag(TAG).append(10673).log();
                                try {
                                    // Wakes one waiter on the static enabledCondition, which is
                                    // shared by all instances.
                                    enableLock.lock();
                                    enabledCondition.signal();
                                }
                                finally {
                                    enableLock.unlock();
                                }
                                break;
                            case BluetoothAdapter.STATE_TURNING_ON:
                                // adapter turning on
                                LogHelper.LOG.tag(TAG).append(10674).log();
                                break;
                            default:
                                // should not happen
                        }
                    }
                }
                // else no effect for us
            }
        };

        // Handles remote-device broadcasts, but only for devices that pass isMidentityDevice().
        deviceReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {

                final String action = intent.getAction();
                final String msg = String.format("BtDeviceReceiver action: %s", action);
                LogHelper.LOG.tag(TAG).append(msg).log();

                if (deviceActions().contains(action)) {

                    // The remote device the broadcast refers to, taken from EXTRA_DEVICE.
                    final BluetoothDevice receivedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    boolean isMidentityDevice = isMidentityDevice(receivedDevice);

                    if (isMidentityDevice) { // is this event relevant for us?

                        String address; // address of device
                        String name; // name of device
                        // Any exception while reading address or name ends in FINAL_STATE with a
                        // general device alert, and the event is dropped.
                        try {
                            address = receivedDevice.getAddress();
                            name = receivedDevice.getName();
                        }
                        catch (final Exception e) {
                            alertFinalState(ErrorCode.DEVICE_ERROR_GENERAL_EXCEPTION.code);
                            return;
                        }

                        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                            // ACL connection established

                            LogHelper.LOG.tag(TAG).append(10675).log();
                        } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                            // ACL disconnect request
                        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                            // ACL disconnected
                            LogHelper.LOG.tag(TAG).append(10676).log();
                            // After this, transceive refuses to send until connect() succeeds
                            // again.
                            setState(ConnectionState.UNCONNECTED);
                        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                            // bond state changed
                        } else if (BluetoothDevice.ACTION_CLASS_CHANGED.equals(action)) {
                            // class changed
                        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                            // found remote device
                            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                            for (BluetoothDevice btd : bonded) {
                                if (btd.getAddress().equals(address)) {
                                    // add name of found device to list
                                    foundNames.add(name);
                                    LogHelper.LOG.tag(TAG).append(10677).appendValue(name).log();
                                }
                            }
                            // compute number of paired mIDentity devices
                            Set<BluetoothDevice> pairedMidentities = new HashSet<>();
                            // Counts the bonded devices whose names pass isMidentityDevice(), as
                            // the target for the early stop.
                            for (BluetoothDevice currentDevice : bonded) {
                                if (BluetoothTransport.isMidentityDevice(currentDevice)) {
                                    pairedMidentities.add(currentDevice);
                                }
                            }
                            // if there are no more mIDentity devices left to discover, cancel discovery early
                            if (pairedMidentities.size() == foundNames.size()) {
                                adapter.cancelDiscovery();
                            }
                        } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                            // name changed
                        }
                    }
                }
            }
        };

        // Kept for AdapterHelper.create() in initialize().
        this.config = configChecker;
        // Set through setState() so that the starting state is logged.
        setState(ConnectionState.UNINITIALIZED);

    }

    /**
     * Called to check if connected and communication possible
     *
     * @return boolean: true if already connected
     */
    public final boolean isConnected() {
        // True only after connect() finished the challenge exchange, until a disconnect, failure
        // or release changes the state.
        return this.state == ConnectionState.CONNECTED;
    }

    /**
     * Sends data to the device over the secure channel and returns its response.
     */
    public final byte[] transceive(byte[] input) {
        // Stays null on every refusal or failure. The caller's input is decrypted with the
        // session, sent to the device as a DATA frame, and the device's reply is encrypted with
        // the session before return, so each call advances the session counter twice.
        byte[] result = null;

        // The state checks come before the null check, so a null input in a refused state reports
        // the state error.
        if (this.state == ConnectionState.UNINITIALIZED) {
            LogHelper.LOG.tag(TAG).append(ErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_UNINITIALIZED).log();
            this.sdk.setBtDeviceAlert(ErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_UNINITIALIZED.code);
        } else if ((this.state == ConnectionState.UNCONNECTED) || (this.state == ConnectionState.FINAL_STATE)) {
            LogHelper.LOG.tag(TAG).append(ErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_UNCONNECTED).log();
            this.sdk.setBtDeviceAlert(ErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_UNCONNECTED.code);
        } else if (input == null) {
            LogHelper.LOG.tag(TAG).append(ErrorCode.ERROR_BT_TAKE_FROM_MESSAGE_QUEUE_NULL).log();
            this.sdk.setBtDeviceAlert(ErrorCode.ERROR_BT_TRANSFER_DATA.code);
        } else {
            MessageBuffer in = new MessageBuffer(ComponentType.HARDWARE_DEVICE);
            try {
                // A decrypt failure alerts and returns before connectionLock is taken, so nothing
                // is sent.
                in.setPayload(FrameType.DATA, this.session.decrypt(input));
            } catch (SdkException e) {
                LogHelper.LOG.tag(TAG).append(ErrorCode.ERROR_BT_TAKE_FROM_MESSAGE_QUEUE_NULL).log();
                this.sdk.setBtDeviceAlert(ErrorCode.ERROR_BT_TRANSFER_DATA.code);
                return result;
            }
            // The first reply must come within this read timeout; wait requests from the device
            // raise it below.
            int timeout = 10000; // first timeout is for first packet
            try {
                // Held for the whole send-and-receive round so another transceive, connect or
                // release cannot interleave packets.
                this.connectionLock.lock();
                sendAll(in);
                // possible multiple receives
                MessageBuffer out;
                // Each pass rebuilds one whole message from packets until needsMore() is false. If
                // that message is a wait request, the timeout becomes factor × 10000 (a factor of
                // 3 gives 30000) and the next message is read; the loop ends on the first message
                // that is not a wait request.
                do {
                    int totalReceived = 0;

                    out = new MessageBuffer(ComponentType.HARDWARE_DEVICE);
                    while (out.needsMore()) {
                        byte[] nextPacket = this.socket.read(timeout);
                        out.addPacket(nextPacket);
                        totalReceived = totalReceived + nextPacket.length;
                        LogHelper.LOG.tag(TAG).append(10616).appendValue(nextPacket.length).append(10617).appendValue(totalReceived).log();
                    }

                    LogHelper.LOG.tag(TAG).append(10618).append(out.isWaitRequest()).log();
                    if (out.isWaitRequest()) {

                        LogHelper.LOG.tag(TAG).append(10619).appendValue(out.getWaitFactor().intValue()).append(10620).log();

                        // extend the timeout by the factor the device announced
                        timeout = out.getWaitFactor().intValue() * 10000;
                    }
                } while (out.isWaitRequest());

                // get message without framing overhead
                byte[] receivedData = out.getMessage();
                // Only the payload, without framing, is encrypted and returned.
                result = this.session.encrypt(receivedData);
            } catch (SdkException e) {
                LogHelper.LOG.tag(TAG).append(ErrorCode.ERROR_BT_TAKE_FROM_MESSAGE_QUEUE_NULL).log();
                // Reports the code carried by the exception; result stays null.
                this.sdk.setBtDeviceAlert(e.errorCode);
            } finally {
                this.connectionLock.unlock();
            }
        }
        return result;
    }

    /**
     * Sends packets one at a time and waits for each write to finish before the next; a null from
     * nextPacket() ends the loop. An exception propagates and leaves the remaining packets unsent.
     */
    private void sendAll(final MessageBuffer toSend) throws SdkException {
        byte[] nextPacket = toSend.nextPacket();

        while (nextPacket != null) {
            this.socket.write(nextPacket);
            this.socket.awaitWrite(10000);

            // next packet
            nextPacket = toSend.nextPacket();
        }
    }

    /**
     * Moves to FINAL_STATE, then raises an alert tagged with the device type key and hardware
     * component code.
     */
    private void alertFinalState(final int error) {
        setState(ConnectionState.FINAL_STATE);
        this.sdk.doAlert(AstDeviceType.MIDENTITY.getKey(), ComponentType.HARDWARE_DEVICE.getCode(), error);
    }

    /**
     * Synchronized so that concurrent callers, including the receivers, log and store transitions
     * one at a time.
     */
    private synchronized void setState(final ConnectionState newState) {
        LogHelper.LOG.tag(TAG).append(10645).append(this.state).append(10646).append(newState).log();
        this.state = newState;
    }

    /**
     * Closes the connection and unregisters the receivers.
     */
    public final void release() {
        // Does nothing but log when never initialized, so calling it twice is harmless.
        if (this.state != ConnectionState.UNINITIALIZED) {
            try {
                // wake up threads waiting for discovery events
                this.discoveryStartLock.lock();
                // Both discovery conditions are signalled before connectionLock is taken:
                // discover() waits for up to 60 s while holding connectionLock, and waking it
                // first lets this method get the lock without waiting out that timeout.
                this.discoveryStarted.signal();
            } finally {
                this.discoveryStartLock.unlock();
            }
            try {
                this.discoveryFinishedLock.lock();
                this.discoveryFinished.signal();
            } finally {
                this.discoveryFinishedLock.unlock();
            }
            try {
                // Taken so the socket is not closed in the middle of a transceive or connect.
                this.connectionLock.lock();
                this.socket.close();
                this.adapterHelper.release();
            } finally {
                this.connectionLock.unlock();
            }
            // Returning to UNINITIALIZED makes the next connect() or discover() run initialize()
            // again.
            setState(ConnectionState.UNINITIALIZED);

            LogHelper.LOG.tag(TAG).append(10667).log();
            ResourceManager.INSTANCE.unregisterReceiver(this.stateReceiver);

            LogHelper.LOG.tag(TAG).append(10669).log();
            ResourceManager.INSTANCE.unregisterReceiver(deviceReceiver);
        } else {
            LogHelper.LOG.tag(TAG).append(10649).log();
        }
    }

    /**
     * Case-sensitive prefix test on the Bluetooth name; a device with no name returns false.
     */
    public static boolean isMidentityDevice(final BluetoothDevice device) {
        String deviceName = device.getName();
        if (deviceName == null) {
            return false;
        } else {
            return deviceName.startsWith("mIDentity");
        }
    }

    /**
     * Creates the socket and registers both receivers before the adapter helper exists, then
     * stores the adapter and moves to UNCONNECTED. An SdkException leaves the state at
     * UNINITIALIZED.
     */
    private void initialize() throws SdkException {
        this.socket = new BluetoothSocket(ComponentType.HARDWARE_DEVICE, this);

        LogHelper.LOG.tag(TAG).append(10666).log();
        IntentFilter adapterFilters = new IntentFilter();
        for (String actionString : adapterActions()) {
            adapterFilters.addAction(actionString);
        }

        ResourceManager.INSTANCE.registerReceiver(this.stateReceiver, adapterFilters);
        registerDeviceReceiver();
        // On API level 15 and lower, prepares a Looper for the calling thread.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Looper.prepare();
        }
        // If AdapterHelper.create() throws, both receivers are unregistered so a retry can
        // register them again; the exception still reaches the caller.
        boolean created = false;
        try {
            this.adapterHelper = AdapterHelper.create(config, ComponentType.HARDWARE_DEVICE);
            created = true;
        } finally {
            if (!created) {
                ResourceManager.INSTANCE.unregisterReceiver(this.stateReceiver);
                ResourceManager.INSTANCE.unregisterReceiver(deviceReceiver);
            }
        }
        // Stored in the static field that the receivers and the other methods read.
        adapter = this.adapterHelper.getAdapter();

        setState(ConnectionState.UNCONNECTED);
    }

    /**
     * Sends SHUTDOWN with a 3000 timeout, without checking state or taking connectionLock; a
     * failure moves the transport to FINAL_STATE with the error's code.
     */
    public final void shutdownDevice() {
        try {
            CommandSender cSender = new CommandSender(ComponentType.HARDWARE_DEVICE, this.socket, 3000);
            cSender.execute(CommandSender.Command.SHUTDOWN);

        }
        catch (SdkException e) {
            LogHelper.LOG.tag(TAG).append(10647).appendValue(e.component).append(10648).appendValue(e.errorCode).log();
            alertFinalState(e.errorCode);
        }
    }

    /**
     * Called to connect or discovery.
     *
     * @param compareName String
     * @return int
     */
    public final int connect(final String compareName) {
        // Returns 0 once the challenge exchange succeeds and -1 on any failure. compareName must
        // not be null, since equals() is called on it.
        LogHelper.LOG.tag(TAG).append(10631).appendValue(compareName).log();

	
	try {
            this.connectionLock.lock();
            // Initializes lazily, so connect() can be the first call on a new instance.
            if (this.state == ConnectionState.UNINITIALIZED) {
                try {
                    initialize();
                } catch (SdkException e) {
                    LogHelper.LOG.tag(TAG).append(10632).appendValue(e.component).append(10633).appendValue(e.errorCode).log();
                    this.sdk.setBtDeviceAlert(e.errorCode);
                    return -1;
                }
            }

            try {
                this.adapterHelper.checkAdapter();
            } catch (SdkException e) {
                LogHelper.LOG.tag(TAG).append(10634).appendValue(e.component).append(10635).appendValue(e.errorCode).log();
                this.sdk.setBtDeviceAlert(e.errorCode);
                return -1;
            }
            // Runs only after checkAdapter() succeeded.
            this.adapterHelper.prepareConnect();

            BluetoothDevice selectedDevice;
            {
                // Picks the first bonded device whose name exactly equals compareName; unpaired
                // devices are never chosen.
                Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                selectedDevice = null;
                for (BluetoothDevice currentDevice : bondedDevices) {
                    if (compareName.equals(currentDevice.getName())) {
                        selectedDevice = currentDevice;
                        break;
                    }
                }

                if (selectedDevice == null) {
                    LogHelper.LOG.tag(TAG).append(10636).append(ComponentType.HARDWARE_DEVICE).append(10637).append(ErrorCode.ERROR_BT_CONNECT_TO_SOCKET_FAILED).log();
                    this.sdk.setBtDeviceAlert(ErrorCode.ERROR_BT_CONNECT_TO_SOCKET_FAILED.code);
                    return -1;
                }
            }

            // If another thread is already waiting for connectionLock, for example a transceive or
            // discover, this connect gives up with -1 instead of continuing.
            if (this.connectionLock.hasQueuedThreads()) {
                LogHelper.LOG.tag(TAG).append(10638).append(ComponentType.HARDWARE_DEVICE).append(10639).append(ErrorCode.ERROR_BT_CONNECT_TO_SOCKET_FAILED).log();
                this.sdk.setBtDeviceAlert(ErrorCode.ERROR_BT_CONNECT_TO_SOCKET_FAILED.code);
                return -1;
            }

            setState(ConnectionState.CONNECTING);

            LogHelper.LOG.tag(TAG).append(10640).appendValue(selectedDevice.getName()).log();
            // Any running discovery is stopped before the socket connects.
            cancelDiscoveryAndWait();

            if (!this.socket.connect(selectedDevice)) {
                LogHelper.LOG.tag(TAG).append(10641).append(ComponentType.HARDWARE_DEVICE).append(10642).append(ErrorCode.ERROR_BT_CONNECT_TO_SOCKET_FAILED).log();
                this.sdk.setBtDeviceAlert(ErrorCode.ERROR_BT_CONNECT_TO_SOCKET_FAILED.code);
                return -1;
            } else {
                MessageBuffer challengeRequestOut = new MessageBuffer(ComponentType.HARDWARE_DEVICE);
                // The challenge request is sent as a CONTROL frame.
                challengeRequestOut.setPayload(FrameType.CONTROL, SecureChannel.requestChallenge());
                sendAll(challengeRequestOut);

                // Two reads follow: the first holds the challenge bytes, the second a status frame
                // that must report success.
                byte[] rawChallenge = this.socket.read(10000);
                LogHelper.LOG.tag(TAG).append(10614).appendValue(ByteUtils.toHex(rawChallenge, 16)).log();

                if (!MessageBuffer.isSuccess(this.socket.read(10000))) {
                    throw new SdkException(ComponentType.HARDWARE_DEVICE, ErrorCode.BT_GETCHALLENGE_COMMAND_FAILED.code);
                }

                LogHelper.LOG.tag(TAG).append(10615).log();

                // The first 16 bytes of the challenge become the session counter; Arrays.copyOf
                // pads a shorter challenge with zeros to 16 bytes.
                this.session = new SecureChannel(ComponentType.HARDWARE_DEVICE, Arrays.copyOf(rawChallenge, 16));

                setState(ConnectionState.CONNECTED);
            }
        } catch (SdkException e) {
            // alertFinalState() runs right after, so a failed handshake ends in FINAL_STATE, not
            // UNCONNECTED.
            setState(ConnectionState.UNCONNECTED);
            LogHelper.LOG.tag(TAG).append(10643).appendValue(e.component).append(10644).appendValue(e.errorCode).log();
            alertFinalState(e.errorCode);

            return -1;
        } finally {
            this.connectionLock.unlock();
        }

        return 0;
    }

    /**
     * Called to get the bluetooth names of the paired and active mIDentity devices
     *
     * @return Object[]: Object array of Strings with BT names of the paired devices
     */
    public final Object[] discover() {
        // Stays null only when initialization or the adapter check fails; otherwise the result is
        // an array of names, empty if nothing matched.
        Object[] nameArray = null; // contains the names of all paired devices
        LogHelper.LOG.tag(TAG).append(10624).append(this.state).log();

        try {
            this.connectionLock.lock();
            if (this.state == ConnectionState.UNINITIALIZED) {
                try {
                    initialize();
                } catch (SdkException e) {
                    LogHelper.LOG.tag(TAG).append(10625).appendValue(e.component).append(10626).appendValue(e.errorCode).log();
                    this.sdk.setBtDeviceAlert(e.errorCode);
                    return nameArray;
                }
            }

            try {
                this.adapterHelper.checkAdapter();
            } catch (SdkException e) {
                LogHelper.LOG.tag(TAG).append(10627).appendValue(e.component).append(10628).appendValue(e.errorCode).log();
                this.sdk.setBtDeviceAlert(e.errorCode);
                return nameArray;
            }
            // An earlier discovery is stopped first, so startDiscovery() begins a new run and its
            // STARTED broadcast clears foundNames.
            this.adapterHelper.prepareDiscovery();
            cancelDiscoveryAndWait();

            adapter.startDiscovery();

            try {
                this.discoveryFinishedLock.lock();
                // Released by DISCOVERY_FINISHED (including the early cancel in deviceReceiver) or
                // by release(); the await result is ignored, so a 60 s timeout is handled like a
                // finished run.
                this.discoveryFinished.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LogHelper.LOG.tag(TAG).append(10629).append(e).log();
                // Restores the interrupt flag; the method still returns the names found so far.
                Thread.currentThread().interrupt();
            } finally {
                this.discoveryFinishedLock.unlock();
            }
        } finally {
            this.connectionLock.unlock();
        }

        LogHelper.LOG.tag(TAG).append(10630).appendValue(this.foundNames.size()).log();
        // Copies foundNames into a new array of name strings after the locks are released.
        nameArray = this.foundNames.toArray();
        return nameArray; // array containing names of all paired devices
    }

    /**
     * Does nothing if no discovery is running; otherwise cancels it and waits up to 5 s for the
     * finished broadcast. Callers hold connectionLock while it waits.
     */
    private void cancelDiscoveryAndWait() {
        if (adapter.isDiscovering()) {
            LogHelper.LOG.tag(TAG).append(10621).log();
            adapter.cancelDiscovery();
            try {
                this.discoveryFinishedLock.lock();
                this.discoveryFinished.await(5, TimeUnit.SECONDS);
                LogHelper.LOG.tag(TAG).append(10622).log();
            } catch (InterruptedException e) {
                LogHelper.LOG.tag(TAG).append(10623).append(e).log();
                Thread.currentThread().interrupt();
            } finally {
                this.discoveryFinishedLock.unlock();
            }
        }
    }

    /**
     * Sets the Bluetooth device name.
     *
     * @param deviceName String: desired name of the device
     * @return int: return value indicating success or error code
     */
    public final int setDeviceName(final String deviceName) {
        // Returns 0 on success and -1 if the helper is not ready or sending fails; a null name
        // sends length 0 and no name bytes.
        int toReturn = 0;
        LogHelper.LOG.tag(TAG).append(10650).appendValue(deviceName).log();
        if (!this.adapterHelper.isReady()) {
            toReturn = -1;
        } else {

            int nameLength = 0;
            byte[] nameToSend = new byte[0];
            UnsupportedEncodingException exception = null;
            // name encoded in UTF-8 string
            if (deviceName != null) {
                try {
                    nameToSend = deviceName.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    exception = e;
                }
                if (exception != null) {
                    LogHelper.LOG.tag(TAG).append(10651).append(exception).log();
                    this.sdk.setBtDeviceAlert(ErrorCode.DEVICE_ERROR_SET_DEVICE_ENCODING.code);
                    return -1;
                } else {
                    // the length is sent as a single unsigned byte
                    nameLength = nameToSend.length & 0xFF;
                }
            }

            // first write name length in protocol (writes a 0 to protocol if null)
            // then write name 
            int totalLength = 3 + nameLength;
            // Example: for "ABC" the array is 6 bytes: two fixed header bytes, a length byte of 3,
            // then the three name bytes; a null name gives 3 bytes.
            byte[] dataToSend = new byte[totalLength];
            dataToSend[0] = (byte) 0xDF;
            dataToSend[1] = 0x31;
            dataToSend[2] = (byte) nameLength;
            System.arraycopy(nameToSend, 0, dataToSend, 3, nameLength);

            // The byte arrays are turned into strings only for this log line.
            LogHelper.LOG.tag(TAG).append(10652).appendValue(new String(nameToSend)).append(10653).appendValue(new String(dataToSend)).log();

            byte[] toReadWrite = dataToSend;
            // Goes through CommandSender on the current socket with a 10000 timeout, without
            // taking connectionLock.
            CommandSender cSender = new CommandSender(ComponentType.HARDWARE_DEVICE, this.socket, 10000);
            try {

                cSender.transmit(toReadWrite);
            } catch (SdkException e) {
                LogHelper.LOG.tag(TAG).append(10654).appendValue(e.component).append(10655).appendValue(e.errorCode).log();
                this.sdk.setBtDeviceAlert(e.errorCode);
                return -1;
            }
        }
        return toReturn;
    }


    /**
     * Gets mIDentity info data
     *
     * @return byte[]: info data
     */
    public final byte[] getInfo() {
        // Stays null if the helper is not ready or the command fails; the response is returned
        // unchanged.
        byte[] result = null;
        if (this.adapterHelper.isReady()) {
            CommandSender cSender = new CommandSender(ComponentType.HARDWARE_DEVICE, this.socket, 10000);
            try {
                result = cSender.execute(CommandSender.Command.GET_INFO);
            } catch (SdkException e) {
                LogHelper.LOG.tag(TAG).append(10656).appendValue(e.component).append(10657).appendValue(e.errorCode).log();
                this.sdk.setBtDeviceAlert(e.errorCode);
                return result;
            }
            LogHelper.LOG.tag(TAG).append(10658).appendValue(ByteUtils.toHex(result)).log();
        }
        return result;
    }

    /**
     * Gets mIDentity version info
     *
     * @return byte[]: version info
     */
    public final byte[] getVersion() {
        byte[] result = null;
        byte[] unsignedResult = null;
        // The raw response gets an extra byte from ByteUtils.appendNullByte before return; null if
        // not ready or on error.
        if (this.adapterHelper.isReady()) {
            CommandSender cSender = new CommandSender(ComponentType.HARDWARE_DEVICE, this.socket, 10000);
            try {
                unsignedResult = cSender.execute(CommandSender.Command.GET_VERSION);
            } catch (SdkException e) {
                LogHelper.LOG.tag(TAG).append(10659).appendValue(e.component).append(10660).appendValue(e.errorCode).log();
                this.sdk.setBtDeviceAlert(e.errorCode);
                return result;
            }
            LogHelper.LOG.tag(TAG).append(10661).appendValue(ByteUtils.toHex(unsignedResult)).log();
            // append null byte to data
            result = ByteUtils.appendNullByte(unsignedResult);
        }
        return result;
    }

    /**
     * Gets mIDentity device id
     *
     * @return byte[]: device id
     */
    public final byte[] getDeviceId() {
        byte[] result = null;
        // Same pattern as getVersion: null on not-ready or error, otherwise the response with an
        // appended byte.
        if (this.adapterHelper.isReady()) {
            CommandSender cSender = new CommandSender(ComponentType.HARDWARE_DEVICE, this.socket, 10000);
            byte[] unsignedResult;
            try {
                unsignedResult = cSender.execute(CommandSender.Command.GET_DEVICE_ID);
            } catch (SdkException e) {
                LogHelper.LOG.tag(TAG).append(10662).appendValue(e.component).append(10663).appendValue(e.errorCode).log();
                this.sdk.setBtDeviceAlert(e.errorCode);
                return result;
            }
            // append null byte to data
            result = ByteUtils.appendNullByte(unsignedResult);
        }
        return result;
    }

    /**
     * Gets mIDentity device certificate
     *
     * @return byte[]: certificate
     */
    public final byte[] getCertificate() {
        byte[] result = null;
        // Same pattern as getDeviceId, for the certificate command.
        if (this.adapterHelper.isReady()) {
            CommandSender cSender = new CommandSender(ComponentType.HARDWARE_DEVICE, this.socket, 10000);
            byte[] unsignedResult;
            try {
                unsignedResult = cSender.execute(CommandSender.Command.GET_CERTIFICATE);
            } catch (SdkException e) {
                LogHelper.LOG.tag(TAG).append(10664).appendValue(e.component).append(10665).appendValue(e.errorCode).log();
                this.sdk.setBtDeviceAlert(e.errorCode);
                return result;
            }
            // append null byte to data
            result = ByteUtils.appendNullByte(unsignedResult);
        }
        return result;
    }

    /**
     * The enable and disable lock/condition pairs are static and shared by all instances;
     * stateReceiver signals them on STATE_ON and STATE_OFF.
     */
    static ReentrantLock enableLock;
    static Condition enabledCondition;
    static ReentrantLock disabledLock;
    static Condition disabledCondition;
    /**
     * The discovery pairs belong to each instance and are signalled by stateReceiver and
     * release().
     */
    final ReentrantLock discoveryStartLock;
    final Condition discoveryStarted;
    final ReentrantLock discoveryFinishedLock;
    final Condition discoveryFinished;
    /**
     * Guards socket use and state changes in connect, discover, transceive and release.
     */
    final ReentrantLock connectionLock;

    static {
        // Built once when the class loads, before any instance's receiver can signal them.
        enableLock = new ReentrantLock();
        enabledCondition = enableLock.newCondition();
        disabledLock = new ReentrantLock();
        disabledCondition = disabledLock.newCondition();
    }

    /**
     * Returns the adapter actions the state receiver listens to.
     */
    private static Set<String> adapterActions() {
        // Returns a new set on each call; it builds the registration filter in initialize() and
        // also filters actions in stateReceiver, which keeps the two in step.
        Set<String> actions = new HashSet<String>();
        actions.add(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        actions.add(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        actions.add(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
        actions.add(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        actions.add(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        actions.add(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        actions.add(BluetoothAdapter.ACTION_STATE_CHANGED);

        return actions;
    }

    /**
     * Called to register for remote device events.
     */
    private void registerDeviceReceiver() {
        // Registers deviceReceiver for exactly the actions that deviceActions() returns.
        LogHelper.LOG.tag(TAG).append(10668).log();
        IntentFilter deviceFilters = new IntentFilter();
        for (String actionString : deviceActions()) {
            deviceFilters.addAction(actionString);
        }
        ResourceManager.INSTANCE.registerReceiver(deviceReceiver, deviceFilters);
    }

    /**
     * Returns the remote device actions the device receiver listens to.
     */
    private static Set<String> deviceActions() {
        // Returns a new set on each call; used both for the filter and for the check in
        // deviceReceiver.
        Set<String> actions = new HashSet<String>();
        // remote device actions:
        actions.add(BluetoothDevice.ACTION_ACL_CONNECTED);
        actions.add(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        actions.add(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        actions.add(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        actions.add(BluetoothDevice.ACTION_CLASS_CHANGED);
        actions.add(BluetoothDevice.ACTION_FOUND);
        actions.add(BluetoothDevice.ACTION_NAME_CHANGED);

        return actions;
    }

}
