/*
 * Cordova activity that shows the scanner screen. It loads the "activity_scanner" layout by name,
 * fills its instruction and loading texts with strings in the locale passed by IxmeRia, and
 * creates a VMScanner that receives the resume, pause and destroy lifecycle calls. Between onStart
 * and onStop it listens on the default EventBus and closes itself when a type-1 CameraEvent
 * arrives. Opening and closing play slide animations looked up by name.
 */
package com.ixmeria;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.TextView;

import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ScannerActivity extends CordovaActivity {
    private VMScanner vm;
    private Resources localizedResources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests the slide-up animation for the transition that opens this screen.
        overridePendingTransition(getAnimResource("slide_in_up"), getAnimResource("slide_out_up"));
        super.onCreate(savedInstanceState);

        // The extra must be present, since new Locale(null) throws. IxmeRia always passes
        // a non-null value, "en" by default.
        String locale = getIntent().getStringExtra(IxmeRia.KEY_LOCALE);
        localizedResources = getLocalizedResources(this, new Locale(locale));

        // Layout and view ids are resolved from their names at runtime through getIdentifier.
        int id = getResources().getIdentifier("activity_scanner", "layout", getPackageName());
        setContentView(id);

        int tvId = getResources().getIdentifier("tv_explain", "id", getPackageName());
        TextView tv = (TextView) findViewById(tvId);
        tv.setText(getStringResourceByName("SCANNER.INSTRUCTION"));

        int loadID = getResources().getIdentifier("tv_load_status", "id", getPackageName());
        TextView loadingTv = (TextView) findViewById(loadID);
        loadingTv.setText(getStringResourceByName("SCANNER.CAMERALOADING"));

        // Created after the layout is set; onResume, which runs after onCreate, is the first
        // lifecycle call forwarded to it.
        vm = new VMScanner(this);
    }

    private String getStringResourceByName(String aString) {
        String packageName = getPackageName();
        int resId = localizedResources.getIdentifier(packageName + ":string/" + aString, null, null);
        return localizedResources.getString(resId);
    }

    private int getAnimResource(String animResource) {
        int resId = getResources().getIdentifier(animResource, "anim", getPackageName());
        return resId;
    }

    @Override
    protected void onResume() {
        super.onResume();
        vm.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish so the slide-down animation replaces the default closing
        // transition.
        overridePendingTransition(getAnimResource("slide_in_down"), getAnimResource("slide_out_down"));
    }

    @Override
    protected void onPause() {
        // vm is paused before the superclass's onPause, and in onDestroy it is destroyed before
        // the superclass's onDestroy, the reverse of onResume, where super runs first.
        vm.onPause();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start and unregistered in onStop, so events are only handled while
        // the screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        vm.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Default thread mode: the handler runs on the thread that posted the event.
     */
    @Subscribe
    public void onCameraEvent(CameraEvent cameraEvent) {
        // event type 1 closes the scanner
        if (cameraEvent.getType() == 1) { finish(); }
    }

    @SuppressLint("NewApi")
    @NonNull
    private Resources getLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }
}
