/*
 * Replaces YuvImage.compressToJpeg with a Java conversion. Each pixel in the requested rectangle
 * is turned from NV21 to RGB, and the picture is written as JPEG by ImageIO; the quality argument
 * is ignored.
 */
package com.ixmeria;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The camera pipeline's JPEG encoder for NV21 frames. Robolectric's legacy graphics (the only mode
 * on Arm) leaves YuvImage's native encoder out, so this one converts with javax.imageio.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws IOException {
        int w = real.getWidth();
        byte[] nv21 = real.getYuvData();
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // Chroma follows the luma plane with one V,U pair per 2x2 block, at row y/2 and
                // even column x&~1. For x=5, y=3 in a 1920-wide frame, the offset is 1920*height +
                // 1920 + 4.
                int uv = w * real.getHeight() + (y / 2) * w + (x & ~1);
                float lum = nv21[y * w + x] & 0xff;
                // In each pair V comes first and U second, both centred on 128.
                float v = (nv21[uv] & 0xff) - 128;
                float u = (nv21[uv + 1] & 0xff) - 128;
                // The usual YUV-to-RGB coefficients; each channel is rounded and clamped to 0–255
                // before being packed into RGB.
                image.setRGB(x - rect.left, y - rect.top, (clamp(lum + 1.402f * v) << 16)
                        | (clamp(lum - 0.344f * u - 0.714f * v) << 8) | clamp(lum + 1.772f * u));
            }
        }
        // ImageIO returns false when no writer handles "jpg", and that result is passed on.
        return ImageIO.write(image, "jpg", stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
