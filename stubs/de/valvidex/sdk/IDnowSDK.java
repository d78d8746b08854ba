/*
 * Stand-in for the identification SDK's entry point (de.valvidex.sdk.IDnowSDK), which no registry
 * serves: the real one runs a video call with an agent. This plain stand-in has only the members
 * com.elvevik.ElveVik calls. It keeps what it is given (the settings per context), refuses to start
 * before initialize or with an empty token, and otherwise starts IdentificationActivity for result
 * with request code 2; that activity answers the way the SDK does (see there).
 */
package de.valvidex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.WeakHashMap;

public final class IDnowSDK {

    static final int REQUEST_CODE = 2;
    static final int RESULT_CODE_SUCCESS = 2;
    static final String EXTRA_TRANSACTION_TOKEN = "resultDataTransactionToken";

    private static final String LOGTAG = "IDnowSDK";
    private static final IDnowSDK INSTANCE = new IDnowSDK();
    private static final Map<Context, Bundle> SETTINGS = new WeakHashMap<Context, Bundle>();

    private Activity activity;
    private String companyId;

    private IDnowSDK() {
    }

    public static IDnowSDK getInstance() {
        return INSTANCE;
    }

    public void initialize(Activity activity, String companyId) {
        this.activity = activity;
        this.companyId = companyId;
        Util_Log.d(LOGTAG, "initialized for " + companyId);
    }

    public static void setTransactionToken(String token, Context context) {
        settings(context).putString("transactionToken", token);
    }

    public static String getTransactionToken(Context context) {
        return settings(context).getString("transactionToken");
    }

    public static void setShowVideoOverviewCheck(boolean show, Context context) {
        settings(context).putBoolean("showVideoOverviewCheck", show);
    }

    public static void setShowErrorSuccessScreen(boolean show, Context context) {
        settings(context).putBoolean("showErrorSuccessScreen", show);
    }

    public void start(String transactionToken) {
        if (activity == null) {
            throw new IllegalStateException("IDnowSDK.start before initialize");
        }
        if (transactionToken == null || transactionToken.isEmpty()) {
            throw new IllegalArgumentException("IDnowSDK.start without a transaction token");
        }
        Intent intent = new Intent(activity, IdentificationActivity.class);
        intent.putExtra(EXTRA_TRANSACTION_TOKEN, transactionToken);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private static synchronized Bundle settings(Context context) {
        Bundle bundle = SETTINGS.get(context);
        if (bundle == null) {
            bundle = new Bundle();
            SETTINGS.put(context, bundle);
        }
        return bundle;
    }
}
