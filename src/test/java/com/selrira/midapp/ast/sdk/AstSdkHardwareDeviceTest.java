/*
 * Runs Bluetooth detection, connection and disconnection of the hardware device, with the
 * certificate policy set to "hardware" before start. The test queues the device's answers on the
 * socket's input feeder before starting. It then starts detection, sends the discovery broadcasts
 * itself and pumps the main looper until the SDK reports the end. After that it connects, reads
 * the request the SDK wrote, and disconnects. The second test connects with no bonded device and
 * expects an alert instead.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;

import app.activation.ComponentType;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The hardware device over Bluetooth (certificate policy "hardware"): the adapter, the paired
 * devices and the serial connection are Robolectric's shadows; the test plays the radio (the
 * discovery broadcasts) and the device (its answers on the connection).
 */
@RunWith(RobolectricTestRunner.class)
public class AstSdkHardwareDeviceTest {
    private final SdkSession session = new SdkSession();

    /** Exit releases what the SDK registered with this test's application. */
    @After
    public void exit() {
        session.sdk.exit(0);
    }

    /**
     * Builds a bonded-device shadow with the given address and name; detection reports devices by
     * that name.
     */
    private static BluetoothDevice paired(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Frames data as one answer from the device: 0x01, a zero byte, the data length, then the
     * data. For example, packet((byte) 0x90, (byte) 0) gives 01 00 02 90 00.
     */
    private static byte[] packet(byte... data) {
        byte[] packet = new byte[data.length + 3];
        packet[0] = 0x01;
        packet[2] = (byte) data.length;
        System.arraycopy(data, 0, packet, 3, data.length);
        return packet;
    }

    @Test
    public void pairedDeviceDetectedConnectedAndDisconnected() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice token = paired("00:11:22:33:44:55", "mIDentity 4711");
        // There are two bonded devices, yet detection ends with only the "mIDentity 4711" name, so
        // the headset is left out.
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(token, paired("00:11:22:33:44:66", "Headset"))));
        // the device answers the challenge request: 16 bytes of challenge, then status 90 00
        BluetoothSocket socket = token.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // These bytes are written before start. The SDK later writes its request to this same
        // socket's sink, so the queued bytes are the answers it reads.
        OutputStream toSdk = shadowOf(socket).getInputStreamFeeder();
        toSdk.write(packet(new byte[16]));
        toSdk.write(packet((byte) 0x90, (byte) 0));

        session.config.put(AstConfigParameter.CERTIFICATE_POLICY, "hardware");
        AstSdk sdk = session.start().sdk;
        sdk.doDetectHwDevices();
        // One 10-second deadline covers both waits below.
        long deadline = System.currentTimeMillis() + 10000;
        // Discovery must have started before the found broadcast is sent.
        while (!adapter.isDiscovering() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, token));
        // The test idles the main looper after each discovery-finished broadcast so that it is
        // delivered. It repeats until the detection end is recorded or the deadline passes.
        while (!session.has("onDetectHwDevicesEnd") && System.currentTimeMillis() < deadline) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("onDetectHwDevicesEnd", AstStatus.OK, Collections.singletonList("mIDentity 4711")),
                Arrays.asList(session.await("onDetectHwDevicesEnd")));

        sdk.doConnectHwDevice("mIDentity 4711");
        assertEquals(AstStatus.OK, session.await("onConnectHwDeviceEnd")[1]);
        assertEquals(AstConnectionState.CONNECTED, session.await("onDeviceConnection")[2]);
        // The request is 8 bytes: the 3 header bytes 01 00 05, then 5 data bytes.
        byte[] request = new byte[8];
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(request);
        assertEquals(Arrays.asList((byte) 0x01, (byte) 0, (byte) 5), Arrays.asList(request[0], request[1], request[2]));

        sdk.doDisconnectHwDevice();
        assertEquals(AstStatus.OK, session.await("onDisconnectHwDeviceEnd")[1]);
        assertEquals(AstConnectionState.DISCONNECTED, session.await("onDeviceConnection")[2]);
        // Closing the feeder ends the input stream the SDK reads from.
        toSdk.close();
    }

    @Test
    public void anUnpairedDeviceIsAlertedAndNotReachable() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        session.config.put(AstConfigParameter.CERTIFICATE_POLICY, "hardware");
        AstSdk sdk = session.start().sdk;
        // No bonded devices were set, so the connection cannot be made and ends with
        // NOT_REACHABLE.
        sdk.doConnectHwDevice("mIDentity 9");
        assertEquals(AstStatus.NOT_REACHABLE, session.await("onConnectHwDeviceEnd")[1]);
        Object[] alert = session.await("onAlert");
        // Starting may already have raised another alert, so when the first alert is not the
        // MIDENTITY one, the next one is taken.
        if (alert[1] != AstDeviceType.MIDENTITY) {
            alert = session.await("onAlert");
        }
        // Index 2 is the component code and index 3 is the error code.
        assertEquals(Arrays.asList("onAlert", AstDeviceType.MIDENTITY, ComponentType.HARDWARE_DEVICE.getCode(),
                app.activation.ErrorCode.ERROR_BT_CONNECT_TO_SOCKET_FAILED.code), Arrays.asList(alert));
    }
}
