/*
 * Runs IxmeRia's startScan and stopScan through the Cordova host, with Robolectric's camera and
 * surface shadows as the device and ShadowYuvImage for JPEG encoding. The first test grants camera
 * access and starts ScannerActivity from the intent that startScan launches. It then creates the
 * activity's preview surface and feeds one synthetic NV21 frame showing the code line. The plugin
 * answers with the validated line and keeps the callback open until stopScan finishes the
 * activity. The second test denies the permission and checks the error and the settings prompt
 * offered on the next start. Each test builds its own host, and tearDown closes it together with
 * any scanner.
 */
package com.ixmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.prinenex.app.CordovaHost;
import com.prinenex.app.MainActivity;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** IxmeRia's startScan and stopScan as the page runs them, with Robolectric's camera as the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImage.class)
public class ScannerTest {
    /**
     * The line the synthetic frame shows; the blank inside it is drawn but is not expected in the
     * result.
     */
    private static final String CODE_LINE = "0100003949753>120000000000234478943216899+ 010001628>";
    private CordovaHost host;
    private ActivityController<ScannerActivity> scanner;

    @After
    public void tearDown() {
        // Only the first test builds a scanner, so the field may be null here.
        if (scanner != null) scanner.pause().stop().destroy();
        host.close();
    }

    @Test(timeout = 60000)
    public void previewFramesComeBackAsTheValidatedCodeLineUntilStopScan() throws Exception {
        // The permission is granted and the camera registered before the host starts, so startScan
        // launches the scanner without prompting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;   // mounted in landscape, as on phones: frames are turned upright
        // Registering the back camera under id 0 gives the activity a camera with this orientation
        // to open.
        ShadowCamera.addCameraInfo(0, back);
        host = CordovaHost.start();

        String cb = host.exec("IxmeRia", "startScan", "[\"en\"]");
        // startScan uses a plain activity start, and the test builds ScannerActivity from that
        // intent.
        Intent intent = shadowOf(host.controller.get()).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), intent.getComponent().getClassName());
        scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup();

        // The device creates the preview's surface; the preview starts and frames are asked for.
        ViewGroup frame = scanner.get().findViewById(id("frm_layout"));
        // The preview is the first child of the frame layout; its fake holder keeps the callbacks
        // the activity registered.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) frame.getChildAt(0)).getFakeSurfaceHolder();
        // The loop runs over a copy, so it stays valid if a callback changes the holder's list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The camera the activity opened is read from its private fields so that its preview size
        // can be set.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner.get(), "vm"), "mCamera");
        Camera.Parameters parameters = camera.getParameters();
        // The preview size must match the frame built below, since the frame's length and layout
        // follow from it.
        parameters.setPreviewSize(1920, 1080);
        camera.setParameters(parameters);
        byte[] nv21 = nv21Frame(1920, 1080);
        shadowOf(camera).invokePreviewCallback(nv21);

        // (the NO_RESULT that keeps the callback open is not queued for the page)
        CordovaHost.Result line = host.only(cb);
        assertEquals(PluginResult.Status.OK.ordinal(), line.status);
        // The OK result keeps the callback open so that further lines can follow.
        assertTrue(line.keepCallback);
        // The blank in CODE_LINE is absent from the returned line.
        assertEquals(CODE_LINE.replace(" ", ""), line.text());

        host.exec("IxmeRia", "stopScan", "[]");
        assertTrue(scanner.get().isFinishing());
        // Results from stopping are dropped, so the check after the next frame sees only what that
        // frame produced: nothing.
        host.drain();
        shadowOf(camera).invokePreviewCallback(nv21);
        assertTrue(host.drain().isEmpty());
    }

    @Test
    public void aDeniedPermissionGivesIllegalAccessAndTheNextStartOffersTheSettings() {
        // No permission is granted here, so startScan asks for it first.
        host = CordovaHost.start();
        MainActivity main = host.controller.get();

        host.exec("IxmeRia", "startScan", "[]");
        // The prompt's start is taken off the queue so that the later check sees only the settings
        // intent.
        shadowOf(main).getNextStartedActivity();   // the system's permission prompt
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        // The denial answers the pending call exactly once, with the callback closed.
        List<CordovaHost.Result> results = host.drain();
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION.ordinal(), results.get(0).status);
        assertFalse(results.get(0).keepCallback);

        // After a denial, the next start shows a dialog instead of asking again.
        host.exec("IxmeRia", "startScan", "[]");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Camera access", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the start that the button triggered run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("package:com.prinenex.app", settings.getDataString());
        // Nothing else was started after the settings.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private int id(String name) {
        return scanner.get().getResources().getIdentifier(name, "id", scanner.get().getPackageName());
    }

    /**
     * A camera frame (NV21, grey) of a payment slip's code line, printed in the app's font across the
     * middle of the upright picture; the sensor sees it turned a quarter to the left.
     */
    private static byte[] nv21Frame(int width, int height) throws Exception {
        // The upright picture is portrait, height wide and width tall, because the sensor frame is
        // landscape.
        BufferedImage upright = new BufferedImage(height, width, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = upright.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, height, width);
        g.setColor(Color.BLACK);
        g.setFont(Font.createFont(Font.TRUETYPE_FONT, new File("src/main/assets/Galano-Grotesque-Semi-Bold.otf")).deriveFont(27f));
        // The text is centred horizontally, with its baseline at mid-height.
        g.drawString(CODE_LINE, (height - g.getFontMetrics().stringWidth(CODE_LINE)) / 2, width / 2);
        // NV21 is a full luma plane of width*height bytes followed by interleaved chroma at
        // quarter resolution, half as much again; 1920x1080 gives 3,110,400 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Sensor pixel (x, y) reads upright column height-1-y, row x, so sensor row 0 is
                // the upright picture's right edge. The blue byte serves as luma, which for black
                // and white equals the grey level.
                nv21[y * width + x] = (byte) (upright.getRGB(height - 1 - y, x) & 0xff);
            }
        }
        // Chroma bytes of 128 carry no colour, keeping the frame grey.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }
}
