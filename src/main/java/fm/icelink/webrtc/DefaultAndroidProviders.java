package fm.icelink.webrtc;

import android.app.Activity;
import android.content.Context;

/**
 * The default providers on Android. Microphone, camera, speaker and screen are devices: like
 * the desktop ones, these providers are stand-ins that let the code run without them. Audio
 * capture and render and video render are the desktop stand-ins (SoundAudioCaptureProvider,
 * SoundAudioRenderProvider, PanelVideoRenderProvider); the camera stand-in starts and stops
 * and raises no frames.
 */
public class DefaultAndroidProviders {

    private static Context _context;

    public static void setAndroidActivity(Activity activity) {
        _context = activity;
    }

    public static void setAndroidContext(Context context) {
        _context = context;
    }

    public static Context getAndroidContext() {
        return _context;
    }

    public static AudioCaptureProvider getAudioCaptureProvider() {
        return new SoundAudioCaptureProvider();
    }

    public static AudioRenderProvider getAudioRenderProvider() {
        return new SoundAudioRenderProvider();
    }

    public static VideoCaptureProvider getVideoCaptureProvider(LayoutScale previewScale) {
        return new VideoCaptureProvider() {
            public boolean start() {
                return true;
            }

            public void stop() {
            }
        };
    }

    public static VideoRenderProvider getVideoRenderProvider(LayoutScale scale) {
        return new PanelVideoRenderProvider(scale);
    }
}
