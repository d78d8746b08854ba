/*
 * Turns back-camera preview frames into recognized text for ScannerActivity and reports a
 * validated code line over EventBus. The constructor stops early on low storage. Otherwise it
 * opens the camera at once if the TextRecognizer is operational, or shows the loading view and
 * polls on a background thread until it is. Once the preview starts, each frame is converted to a
 * Bitmap, prepared by ImageUtils and run through the recognizer. Per-letter boxes go to a RectView
 * overlay, and the joined text goes to ValidationUtil. The activity must forward onPause, onResume
 * and onDestroy; shouldFetchRun is the state shared between those calls and the polling thread.
 */
package com.ixmeria;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VMScanner implements CameraPreview.OnPreviewStartedListener, Camera.PreviewCallback {

  /**
   * Set once this object is registered as the preview callback so onPreviewStarted does not
   * register twice; onPause clears it so a new camera after resume gets registered again.
   */
  private boolean hasRecognitionStarted = false;
  private ValidationUtil validationUtil;
  private ScannerActivity mActivity;
  private RelativeLayout mainView;
  private CameraPreview mCameraPreview;
  private LinearLayout loadView;
  private TextRecognizer textRecognizer;
  /**
   * Volatile because the UI thread writes it in onPause and onResume while the polling thread
   * reads it; false ends polling and blocks a pending camera start.
   */
  private volatile boolean shouldFetchRun = true;
  private FrameLayout frmLayout;
  private Camera mCamera;
  private TextView tvExplain;

  public VMScanner(ScannerActivity activity) {
    mActivity = activity;
    validationUtil = new ValidationUtil();
    IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);

    boolean hasLowStorage = false;

    // Registering a null receiver returns the current sticky low-storage broadcast, or null if
    // there is none, so a non-null result means storage is low right now.
    if (mActivity.registerReceiver(null, lowStorageFilter) != null) hasLowStorage = true;

    initViews();
    if (hasLowStorage) {
      // On this path textRecognizer stays null, which is why onResume and onDestroy check it for
      // null.
      int id = mActivity.getResources().getIdentifier("err_low_storage", "string", mActivity.getPackageName());
      Toast.makeText(mActivity, mActivity.getString(id), Toast.LENGTH_LONG).show();
      EventBus.getDefault().post(new CameraEvent(1, "Low storage"));
      mActivity.finish();
      return;
    }

    textRecognizer = new TextRecognizer.Builder(mActivity).build();
    if (textRecognizer.isOperational()) {
      initCamera();
    } else {
      loadView.setVisibility(View.VISIBLE);
      initLoadingThread();
    }

  }

  /**
   * Check if Play Services is available on device or not. If not, notify event and finish activity
   */
  private boolean isPlayServicesAvailable() {
    // Returns true on success and also on a user-resolvable error after showing the notification;
    // only a non-resolvable error posts code 1, finishes and returns false.
    boolean available = true;
    GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
    int resultCode = gApi.isGooglePlayServicesAvailable(mActivity);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (gApi.isUserResolvableError(resultCode)) {
        gApi.showErrorNotification(mActivity, resultCode);
      } else { //Left the activity
        EventBus.getDefault().post(new CameraEvent(1, "Play services not available"));
        mActivity.finish();
        available = false;
      }
    }
    return available;
  }

  private void initLoadingThread() {

    new Thread(new Runnable() {
      @Override
      public void run() {
        if (isPlayServicesAvailable()) { //If play services are available try to fetch the required files else return would mean exit from scanner
          // Polls once a second until the recognizer becomes operational or onPause clears the
          // flag; an interrupt is only printed and the loop goes on.
          while (!textRecognizer.isOperational() && shouldFetchRun) {
            //fetch the files until they are available.
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
          // Checked again so a pause during the last sleep does not start a session.
          if (shouldFetchRun) { //start a scanning session after the files required have been downloaded
            startScanSession();
          }
        }
      }
    }).start();
  }

  /**
   * Starts the scanning session. This method is executed only after required modules have been fetched
   */
  private void startScanSession() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        loadView.setVisibility(View.GONE);
        // Checked once more on the UI thread because onPause can run between posting this runnable
        // and its execution.
        if (shouldFetchRun) initCamera();
      }
    });
  }



  private void initViews() {
    // Views are found by resource name in the activity's package, so the activity layout must
    // contain these ids.
    int id = mActivity.getResources().getIdentifier("frm_layout", "id", mActivity.getPackageName());
    frmLayout = (FrameLayout) mActivity.findViewById(id);
    id = mActivity.getResources().getIdentifier("load_view", "id", mActivity.getPackageName());
    loadView = (LinearLayout) mActivity.findViewById(id);
    id = mActivity.getResources().getIdentifier("main_view", "id", mActivity.getPackageName());
    mainView = (RelativeLayout) mActivity.findViewById(id);
    id = mActivity.getResources().getIdentifier("tv_explain", "id", mActivity.getPackageName());
    tvExplain = (TextView) mActivity.findViewById(id);
    Typeface font = Typeface.createFromAsset(mActivity.getAssets(), "Galano-Grotesque-Semi-Bold.otf");
    tvExplain.setTypeface(font);
    id = mActivity.getResources().getIdentifier("iv_close", "id", mActivity.getPackageName());
    mActivity.findViewById(id).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mActivity.finish();
      }
    });
  }

  private void initCamera() {
    try {
      // The guard keeps repeated calls, from onResume and from the loading thread, from opening
      // the camera twice. A failed open closes the scanner with an error event.
      if (mCameraPreview == null) {
        mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        mCameraPreview = new CameraPreview(mActivity, mCamera, Camera.CameraInfo.CAMERA_FACING_BACK, this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        mCameraPreview.setLayoutParams(params);
        mainView.setVisibility(View.VISIBLE);
        // Index 0 places the preview beneath the other children of frmLayout so overlays stay on
        // top.
        frmLayout.addView(mCameraPreview, 0);
      }
    } catch (Exception e) {
      e.printStackTrace();
      EventBus.getDefault().post(new CameraEvent(1, "Camera not available"));
      mActivity.finish();
    }
  }

  @Override
  public void onPreviewStarted() {
    if (mCamera != null && !hasRecognitionStarted) {
      hasRecognitionStarted = true;
      mCamera.setPreviewCallback(this);
    }
  }

  /**
   * NV21 preview bytes are compressed to a full-quality JPEG covering the whole preview size and
   * then decoded back into a Bitmap that ImageUtils can rotate and prepare.
   */
  @Override public void onPreviewFrame(byte[] bytes, Camera camera) {
    Camera.Parameters parameters = camera.getParameters();
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, parameters.getPreviewSize().width,
        parameters.getPreviewSize().height, null);
    yuvImage.compressToJpeg(
        new Rect(0, 0, parameters.getPreviewSize().width, parameters.getPreviewSize().height), 100,
        byteArrayOutputStream);

    byte[] bArr = byteArrayOutputStream.toByteArray();

    Bitmap rawBitmap = BitmapFactory.decodeByteArray(bArr, 0, bArr.length);

    try {
      byteArrayOutputStream.flush();
      byteArrayOutputStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Falls back to 90 degrees when the preview has already been removed by onPause.
    int displayOrientation = mCameraPreview == null ? 90 : mCameraPreview.getDisplayOrientation();
    Bitmap processedBitmap = ImageUtils.getScannableBitmap(mActivity, displayOrientation, rawBitmap);
    recognizeText(processedBitmap);
  }

  private void saveFile(Bitmap bitmap, String fname) {
    // Creates the "scanner" folder on external storage if it is missing; write failures are only
    // printed.
    File sd = new File(Environment.getExternalStorageDirectory(), "scanner");
    if (!sd.exists()) sd.mkdirs();

    File dest = new File(sd, fname);

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);//100 best quality
    byte[] bitmapdata = bos.toByteArray();

    FileOutputStream outStream = null;

    try {
      // Write to external storage
      outStream = new FileOutputStream(dest);
      outStream.write(bitmapdata);
      outStream.flush();
      outStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void recognizeText(Bitmap newBitmap) {
    // Each detected block is split into equal-width letter boxes for the overlay, and all block
    // texts are joined for validation.
    Frame imageFrame = new Frame.Builder().setBitmap(newBitmap).build();
    SparseArray<TextBlock> items = textRecognizer.detect(imageFrame);
    List<Pair<Rect, String>> data = new ArrayList<>();
    String result = "";
    for (int i = 0; i < items.size(); i++) {
      TextBlock block = items.get(i);
      if (block == null || block.getValue().isEmpty()) {
        continue;
      }
      String value = block.getValue();
      Rect blockRect = block.getBoundingBox();
      // Integer division sets the letter width, and spaces count as letters. For example, a
      // 100-pixel-wide block "ABC" gives 33, so the boxes span 0–33, 33–66 and 66–99 from the
      // block's left edge.
      int letterWidth = blockRect.width() / value.length();
      for (int j = 0; j < value.length(); j++) {
        Rect letterRect = new Rect(blockRect);
        letterRect.left = blockRect.left + j * letterWidth;
        letterRect.right = letterRect.left + letterWidth > blockRect.right ? blockRect.right
            : letterRect.left + letterWidth;
        data.add(new Pair<Rect, String>(letterRect, value.substring(j, j + 1)));
      }
      result += block.getValue();
    }
    // Runs on every frame, so a frame with no text passes an empty list and clears the previous
    // boxes.
    updateLayout(data);

    if (!result.isEmpty()) {
      // Spaces are removed first. ValidationUtil keeps the blocks it has matched between calls, so
      // a full code line can come together over several frames before code 2 is posted.
      String validatedString = validationUtil.getValidatedString(result.replaceAll(" ", ""));
      if (validatedString != null) {
        EventBus.getDefault().post(new CameraEvent(2, validatedString));
      }
    }
  }

  private void updateLayout(final List<Pair<Rect, String>> data) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        int id = mActivity.getResources().getIdentifier("iv_rect", "id", mActivity.getPackageName());
        RectView ivRect = (RectView) mainView.findViewById(id);
        ivRect.setRectData(data);
        ivRect.invalidate();
      }
    });
  }

  public void onPause() {
    // The flag is cleared first to stop polling. The preview is then removed and nulled so the
    // next initCamera builds a new camera and preview.
    shouldFetchRun = false;
    releaseCamera();
    hasRecognitionStarted = false;
    if (mCameraPreview != null) frmLayout.removeView(mCameraPreview);
    mCameraPreview = null;
  }

  public void onDestroy() {
    if (textRecognizer != null) textRecognizer.release();
  }

  public void onResume() {
    // Reopens the camera if the recognizer is ready. Otherwise it restarts polling only if a pause
    // had stopped it, so no second thread starts while the first is still polling.
    if (textRecognizer != null && textRecognizer.isOperational()) initCamera();
    else if (textRecognizer != null && !shouldFetchRun) {
      shouldFetchRun = true;
      initLoadingThread();
    }
  }

  private void releaseCamera() {
    if (mCamera != null) {
      // The callback is cleared before stopPreview and release so no frame reaches a released
      // camera; mCameraPreview is non-null here because initCamera sets it together with mCamera.
      mCamera.setPreviewCallback(null);
      mCameraPreview.removeCallback();
      mCamera.stopPreview();
      mCamera.release();
      mCamera = null;
    }
  }
}
