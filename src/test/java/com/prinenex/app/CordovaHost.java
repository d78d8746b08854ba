package com.prinenex.app;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the real Cordova host (MainActivity -> CordovaWebViewImpl -> SystemWebViewEngine) the way
 * cordova.js does: PluginManager.exec in, NativeToJsMessageQueue out.
 */
public final class CordovaHost {
    /** One decoded native-to-JS message, as cordova.js would receive it. */
    public static final class Result {
        public final boolean success;      // 'S' (OK or NO_RESULT) or 'F'
        public final boolean keepCallback;
        public final int status;           // PluginResult.Status ordinal
        public final String callbackId;
        public final String payload;       // "s<text>", "n<number>", "t"/"f", "N", or raw JSON

        Result(boolean success, boolean keepCallback, int status, String callbackId, String payload) {
            this.success = success;
            this.keepCallback = keepCallback;
            this.status = status;
            this.callbackId = callbackId;
            this.payload = payload;
        }

        /** The message as a string if it was sent as one. */
        public String text() {
            if (!payload.startsWith("s")) throw new IllegalStateException("not a string message: " + payload);
            return payload.substring(1);
        }

        @Override
        public String toString() {
            return (success ? "S" : "F") + (keepCallback ? 1 : 0) + status + " " + callbackId + " " + payload;
        }
    }

    public final CordovaWebView appView;
    public final PluginManager pluginManager;
    public final NativeToJsMessageQueue queue;
    /** The activity start() built (null when made from an activity): close() destroys it. */
    public ActivityController<MainActivity> controller;
    private int nextId = 1;

    /** Builds and starts MainActivity and drives its host; close() after the test. */
    public static CordovaHost start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        CordovaHost host = new CordovaHost(controller.get());
        host.controller = controller;
        return host;
    }

    /** Destroys the activity start() built. */
    public void close() {
        controller.pause().stop().destroy();
    }

    public CordovaHost(CordovaActivity activity) {
        this.appView = (CordovaWebView) read(CordovaActivity.class, activity, "appView");
        this.pluginManager = appView.getPluginManager();
        Object engine = appView.getEngine();
        this.queue = (NativeToJsMessageQueue) read(engine.getClass(), engine, "nativeToJsMessageQueue");
        // No page runs cordova.js, so no bridge mode is set and the queue would drop every result.
        // Mode 0 is NoOpBridgeMode: messages wait in the queue until popped, as when JS polls.
        queue.setBridgeMode(0);
    }

    /** pluginManager.exec(...) with a fresh callback id; returns that id. */
    public String exec(String service, String action, String jsonArgs) {
        String callbackId = service + nextId++;
        pluginManager.exec(service, action, callbackId, jsonArgs);
        return callbackId;
    }

    /** Everything queued for JS since the last call, decoded. */
    public List<Result> drain() {
        List<Result> out = new ArrayList<>();
        String s;
        while ((s = queue.popAndEncode(false)) != null) {
            int i = 0;
            while (i < s.length() && s.charAt(i) != '*') {   // '*' at the end: more messages pending
                int sp = s.indexOf(' ', i);
                int len = Integer.parseInt(s.substring(i, sp));
                String msg = s.substring(sp + 1, sp + 1 + len);
                i = sp + 1 + len;
                if (msg.charAt(0) == 'J') continue;           // a JavaScript message, not a plugin result
                int sp1 = msg.indexOf(' ');
                int sp2 = msg.indexOf(' ', sp1 + 1);
                out.add(new Result(msg.charAt(0) == 'S', msg.charAt(1) == '1',
                        Integer.parseInt(msg.substring(2, sp1)), msg.substring(sp1 + 1, sp2), msg.substring(sp2 + 1)));
            }
        }
        return out;
    }

    /** The one result queued since the last call, for that callback id. */
    public Result only(String callbackId) {
        List<Result> results = drain();
        assertEquals(1, results.size());
        assertEquals(callbackId, results.get(0).callbackId);
        return results.get(0);
    }

    /** drain() until at least one result has come or the deadline passes (results sent from other threads). */
    public List<Result> await(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        List<Result> results = drain();
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            results = drain();
        }
        return results;
    }

    private static Object read(Class<?> type, Object target, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + type);
    }
}
