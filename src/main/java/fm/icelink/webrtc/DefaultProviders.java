package fm.icelink.webrtc;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fm.EmptyAction;
import fm.Holder;
import fm.SingleFunction;

/**
 * Provides access to the audio and video providers used by default when creating a local-media object.
 */
public class DefaultProviders
{
    /**
     * Starts from the platform check. forceMobile and forceDesktop override it for later isMobile
     * calls.
     */
    private static boolean _isMobile = Platform.isAndroid();;

    public static boolean isMobile()
    {
        return _isMobile;
    }
    public static void forceMobile()
    {
        _isMobile = true;
    }
    public static void forceDesktop()
    {
        _isMobile = false;
    }
    /**
     * Set the current Android activity, for example, within your onCreate or onResume methods.
     * @param activity The current Android activity.
     */
    @Deprecated
    public static void setAndroidActivity(Activity activity)
    {
        DefaultAndroidProviders.setAndroidActivity(activity);
    }
    /**
     * Set the current Android context, for example, within your onCreate or onResume methods.
     * @param context The current Android context.
     */
    public static void setAndroidContext(Context context)
    {
        DefaultAndroidProviders.setAndroidContext(context);
    }
    /**
     * Get the current Android context.
     * @return The current Android context.
     */
    public static Context getAndroidContext()
    {
        return DefaultAndroidProviders.getAndroidContext();
    }
    public static void runOnAndroidUIThread(final EmptyAction action) throws java.lang.Exception
    {
        runOnAndroidUIThread(false, action);
    }
    /**
     * When forceSync is true, the caller blocks until the action has run on the main thread.
     * Exceptions are rethrown only when the action ran synchronously. A posted run with forceSync
     * false keeps its exception in the holder and never rethrows it.
     */
    public static void runOnAndroidUIThread(final boolean forceSync, final EmptyAction action) throws java.lang.Exception
    {
        final Holder<Exception> exceptionHolder = new Holder<Exception>(null);
        final Object block = new Object();
        Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                try { action.invoke(); }
                        catch (Exception ex) { exceptionHolder.setValue(ex); }
                        // The UI thread has to take the lock on block before notifying. The caller
                        // keeps that lock from posting until wait() releases it, so the notify
                        // cannot fire before the caller is waiting.
                        if (forceSync) {
                        synchronized(block) {
                            block.notify();
                    }
                }
            }
        };

        boolean ranSync = forceSync;

        Looper mainLooper = Looper.getMainLooper();

        // Already on the main thread: the action runs inline. Posting and waiting here would block
        // the thread that has to run the posted action.
        if (mainLooper.getThread() == Thread.currentThread()) {
            wrapper.run();
            ranSync = true;
        }
        else {
            synchronized (block) {
                Handler handler = new Handler(mainLooper);

                handler.post(wrapper);

                if (forceSync) {
                  block.wait();
                }
            }
        }

        if (ranSync && exceptionHolder.getValue() != null) {
          throw exceptionHolder.getValue();
        }
    }
    /**
     * Get the default audio capture provider for the current platform.
     * @return The default audio capture provider for the current platform.
     */
    public static AudioCaptureProvider getAudioCaptureProvider()
    {
        return Platform.isAndroid() ? DefaultAndroidProviders.getAudioCaptureProvider() : new SoundAudioCaptureProvider();
    }
    /**
     * Get the default video capture provider for the current platform using the specified preview priority.
     * @param previewScale The scale by which the preview display will be laid out.
     * @return The video capture provider for the current platform using the specified preview priority.
     */
    public static VideoCaptureProvider getVideoCaptureProvider(LayoutScale previewScale)
    {
        // Returns null when not on Android. There is no default desktop capture provider.
        return Platform.isAndroid() ? DefaultAndroidProviders.getVideoCaptureProvider(previewScale) : null;
    }
    /**
     * Get the default audio render provider factory method for the current platform.
     * @return The default audio render provider factory method for the current platform.
     */
    public static SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> getCreateAudioRenderProvider()
    {
        // The platform is checked each time the factory is invoked, not when the factory is
        // created.
        return new SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider>() {
            public AudioRenderProvider invoke(CreateAudioRenderProviderArgs e)
            {
                return Platform.isAndroid() ? DefaultAndroidProviders.getAudioRenderProvider() : new SoundAudioRenderProvider();
            }
        };
    }
    /**
     * Get the default video render provider factory method for the current platform using the specified preview priority.
     * @param scale The scale by which the render display will be laid out.
     * @return The factory method for getting video render providers for the current platform using the specified preview priority.
     */
    public static SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> getCreateVideoRenderProvider(final LayoutScale scale)
    {
        return new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>() {
            public VideoRenderProvider invoke(CreateVideoRenderProviderArgs e)
            {
                return Platform.isAndroid() ? DefaultAndroidProviders.getVideoRenderProvider(scale) : new PanelVideoRenderProvider(scale);
            }
        };
    }
}
