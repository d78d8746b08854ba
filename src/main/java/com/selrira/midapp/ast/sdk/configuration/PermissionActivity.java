/*
 * Screen that ConfigChecker starts to ask the user for READ_PHONE_STATE, and that wakes the
 * checker blocked in requestPhonePermission through the shared lock and condition. The permission
 * calls go through reflection; the user's answer finishes the activity, and its destruction sends
 * the wake-up signal.
 */
package com.selrira.midapp.ast.sdk.configuration;

import app.activation.LogHelper;

import android.Manifest;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.lang.reflect.Method;

/**
 * Activity used to request a permission.
 */
public class PermissionActivity extends Activity {

    static {
        LogHelper.tagOf(PermissionActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If any reflective lookup or call fails, the catch signals at once so the waiting
            // checker is woken on that path too.
            Method check = ContextWrapper.class.getDeclaredMethod("checkSelfPermission", String.class);
            Integer perm = (Integer) check.invoke(this, Manifest.permission.READ_PHONE_STATE);
            boolean ok = perm == PackageManager.PERMISSION_GRANTED;

            if (!ok)
            {
                Method request = Activity.class.getDeclaredMethod("requestPermissions", String[].class, int.class);
                request.invoke(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
            }
        } catch (final Throwable t) {
            // signal completion
            ConfigChecker.configLock.lock();
            ConfigChecker.permissionCondition.signal();
            ConfigChecker.configLock.unlock();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // signal completion

        ConfigChecker.configLock.lock();
        // Condition.signal requires holding the lock; a signal with no waiting thread has no
        // effect, so a second signal after the one in onCreate changes nothing.
        ConfigChecker.permissionCondition.signal();
        ConfigChecker.configLock.unlock();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Finishing leads to onDestroy, which wakes the checker; the checker reads the permission
        // state itself, so grantResults is not used here.
        finish();
    }

}
