package com.ixmeria;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Shows the preview of a camera opened by the caller. Once the surface exists the preview is
 * turned to the screen's orientation and started, and the listener is told so that it can ask for
 * preview frames.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public interface OnPreviewStartedListener {
        void onPreviewStarted();
    }

    private final Camera mCamera;
    private final int mCameraId;
    private final OnPreviewStartedListener mListener;
    private int mDisplayOrientation;

    public CameraPreview(Context context, Camera camera, int cameraId, OnPreviewStartedListener listener) {
        super(context);
        mCamera = camera;
        mCameraId = cameraId;
        mListener = listener;
        getHolder().addCallback(this);
    }

    /**
     * Degrees clockwise that a preview frame has to be turned to stand upright on the screen.
     */
    public int getDisplayOrientation() {
        return mDisplayOrientation;
    }

    /**
     * Called before the camera is released, so that a surface change no longer touches it.
     */
    public void removeCallback() {
        getHolder().removeCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) return;
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // the preview was not running
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // the owner stops and releases the camera
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mDisplayOrientation = computeDisplayOrientation();
            mCamera.setDisplayOrientation(mDisplayOrientation);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            mListener.onPreviewStarted();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private int computeDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
