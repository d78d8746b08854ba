package com.ixmeria;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * Prepares a camera preview frame for text recognition.
 */
public class ImageUtils {

  private ImageUtils() {
  }

  /**
   * Turns the frame upright (by the preview's display orientation, clockwise) and keeps the part
   * that lies under the scanner's frame (iv_rect) on the screen. The preview fills frm_layout, so
   * the frame is cut in the same proportions as iv_rect within frm_layout. Before the views are
   * laid out the whole upright frame is kept.
   */
  public static Bitmap getScannableBitmap(Context context, int displayOrientation, Bitmap bitmap) {
    Bitmap upright = rotate(bitmap, displayOrientation);
    if (!(context instanceof Activity)) return upright;
    Activity activity = (Activity) context;
    View preview = activity.findViewById(
        activity.getResources().getIdentifier("frm_layout", "id", activity.getPackageName()));
    View rect = activity.findViewById(
        activity.getResources().getIdentifier("iv_rect", "id", activity.getPackageName()));
    if (preview == null || rect == null || preview.getWidth() == 0 || preview.getHeight() == 0
        || rect.getWidth() == 0 || rect.getHeight() == 0) {
      return upright;
    }
    int[] previewPos = new int[2];
    int[] rectPos = new int[2];
    preview.getLocationInWindow(previewPos);
    rect.getLocationInWindow(rectPos);
    float scaleX = upright.getWidth() / (float) preview.getWidth();
    float scaleY = upright.getHeight() / (float) preview.getHeight();
    int left = clamp(Math.round((rectPos[0] - previewPos[0]) * scaleX), upright.getWidth() - 1);
    int top = clamp(Math.round((rectPos[1] - previewPos[1]) * scaleY), upright.getHeight() - 1);
    int width = Math.max(1, Math.min(Math.round(rect.getWidth() * scaleX), upright.getWidth() - left));
    int height = Math.max(1, Math.min(Math.round(rect.getHeight() * scaleY), upright.getHeight() - top));
    return Bitmap.createBitmap(upright, left, top, width, height);
  }

  private static int clamp(int value, int max) {
    return Math.max(0, Math.min(value, max));
  }

  /**
   * Turns the bitmap clockwise by a multiple of 90 degrees by copying its pixels, which works the
   * same with or without a graphics back end that draws through a Matrix.
   */
  private static Bitmap rotate(Bitmap bitmap, int degrees) {
    int turns = ((degrees % 360 + 360) % 360) / 90;
    if (turns == 0) return bitmap;
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int[] src = new int[w * h];
    bitmap.getPixels(src, 0, w, 0, 0, w, h);
    int outW = turns == 2 ? w : h;
    int outH = turns == 2 ? h : w;
    int[] dst = new int[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int nx;
        int ny;
        if (turns == 1) {
          nx = h - 1 - y;
          ny = x;
        } else if (turns == 2) {
          nx = w - 1 - x;
          ny = h - 1 - y;
        } else {
          nx = y;
          ny = w - 1 - x;
        }
        dst[ny * outW + nx] = src[y * w + x];
      }
    }
    return Bitmap.createBitmap(dst, outW, outH, Bitmap.Config.ARGB_8888);
  }
}
