/*
 * Validates that the host app's configuration and device meet the SDK's needs, reading each value
 * through ParameterReader from the listener given at construction. The constructor reads the
 * optional config bundle and points the shared ConfigStorage singleton at it, so later asset reads
 * use that folder. checkRequirements checks manifest permissions by certificate policy and Android
 * version, and may block while PermissionActivity asks the user for the phone-state permission,
 * with configLock and permissionCondition as the static pair the two classes share for that
 * handshake. checkAllowedHostDevices compares the screen against a size rule, and failures reach
 * the listener as error reports or information events.
 */
package com.selrira.midapp.ast.sdk.configuration;

import static app.activation.LogHelper.LOG;

import app.activation.LogHelper;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.sdkapi.SdkException;
import com.selrira.midapp.ast.sdk.sdkapi.ErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.AppContext;
import com.selrira.midapp.ast.sdk.sdkapi.LoggingSdkListener;

import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Checks if the app's config is suitable for working with the SDK. In particular, checks if the
 * necessary permissions are granted and requests READ_PHONE_STATE at runtime if needed.
 */
public class ConfigChecker {
    private static final String logTag = LogHelper.tagOf(ConfigChecker.class);

    /**
     * Integer codes that getCertificatePolicy maps the policy string to; HARDWARE and OTHER both
     * make checkRequirements demand the Bluetooth and coarse-location permissions, while SOFTWARE
     * does not.
     */
    public static final class CertificatePolicy {
        public static final int SOFTWARE = 1;
        public static final int HARDWARE = 2;
        public static final int OTHER = 3;

    }

    /**
     * Bundle folder name read once at construction; it may be null because CONFIG_BUNDLE is an
     * optional parameter.
     */
    private final String configBundle;

    private AstSdkListener listener;

    /**
     * Device type sent with every asynchronous report from ReportThread.
     */
    private static final AstDeviceType deviceType = AstDeviceType.VIRTUALDEVICE;
    private final ParameterReader parameterReader;
    /**
     * Static so that PermissionActivity, a separate Android component with no reference to this
     * object, can reach the same lock and condition to wake the waiting checker.
     */
    final static ReentrantLock configLock = new ReentrantLock();
    static Condition permissionCondition = configLock.newCondition();

    /**
     * Fails fast: if the bundle parameter has the wrong type, the error is reported synchronously
     * to the listener and an unchecked InvalidParameterException is thrown, so no half-built
     * checker is returned.
     */
    public ConfigChecker(final LoggingSdkListener sdkListener) {
        parameterReader = new ParameterReader(sdkListener);
        listener = sdkListener;

        try {
            configBundle = parameterReader.getParameter(String.class,
                    AstConfigParameter.CONFIG_BUNDLE);
            // Side effect on the shared singleton: a null or empty bundle makes ConfigStorage read
            // from the assets root, and each new checker replaces the folder set by the one
            // before.
            ConfigStorage.getInstance().setDirectory(configBundle);
        } catch (final SdkException e) {

            listener.onReport(AstDeviceType.VIRTUALDEVICE, e.errorCode);
            throw new InvalidParameterException("Invalid AstConfigParameter.CONFIG_BUNDLE: " +
                    e.errorCode);
        }
    }

    /**
     * Reports on a fresh thread, so the caller returns its status without waiting for the
     * listener, and the report may arrive after that status has been seen.
     */
    private void reportError(final int err) {
        final ReportThread t = new ReportThread(err, listener);
        t.start();
    }

    /**
     * Blocks the calling thread until PermissionActivity signals, then asks the package manager
     * whether READ_PHONE_STATE is held; if the wait is interrupted it returns false without
     * checking again.
     */
    private static boolean requestPhonePermission() {
        boolean granted = false;
        try {
            final Intent startPermActivity = new Intent(AppContext.INSTANCE.getContext(),
                    PermissionActivity.class);
            // held from before the start, so the activity cannot signal before the wait begins
            configLock.lock();
            AppContext.INSTANCE.getContext().startActivity(startPermActivity);

            // wait until PermissionActivity signals completion
            permissionCondition.await();
        } catch (final InterruptedException e) {
            LOG.tag(logTag).code(10574).cause(e).log();
            return granted;
        } finally {
            // The return inside the catch also passes through here, so the lock is released on the
            // interrupted path as well.
            configLock.unlock();
        }
        // Any result other than PERMISSION_DENIED counts as granted.
        granted = AppContext.INSTANCE.getContext().getPackageManager()
                .checkPermission(Manifest.permission.READ_PHONE_STATE,
                        AppContext.INSTANCE.getContext().getPackageName()
                ) != PackageManager.PERMISSION_DENIED;
        return granted;
    }

    @SuppressWarnings({"SimplifiableIfStatement"})
    public final AstStatus checkRequirements() {
        final PackageManager packageManager = AppContext.INSTANCE.getContext().getPackageManager();
        final String packageName = AppContext.INSTANCE.getContext().getPackageName();
        try {
            // Each call reads the policy parameter again; for example "software" skips the three
            // checks below, while "hardware" or an unknown string such as "mixed" runs them.
            if (getCertificatePolicy() == CertificatePolicy.OTHER ||
                    getCertificatePolicy() == CertificatePolicy.HARDWARE) {
                if (packageManager.checkPermission(Manifest.permission.BLUETOOTH, packageName) ==
                        PackageManager.PERMISSION_DENIED) {
                    reportError(ErrorCode.ERROR_MISSING_BLUETOOTH_PERMISSION.getCode());
                    return AstStatus.INTERNAL_ERROR;
                }

                if (packageManager.checkPermission(Manifest.permission.BLUETOOTH_ADMIN,
                        packageName) ==
                        PackageManager.PERMISSION_DENIED) {
                    reportError(ErrorCode.ERROR_MISSING_BLUETOOTH_ADMIN_PERMISSION.getCode());
                    return AstStatus.INTERNAL_ERROR;
                }

                if (packageManager
                        .checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName) ==
                        PackageManager.PERMISSION_DENIED) {
                    reportError(ErrorCode.ERROR_MISSING_ACCESS_COARSE_LOCATION_PERMISSION.getCode());
                    return AstStatus.INTERNAL_ERROR;
                }
            }
        } catch (final SdkException e) {
            reportError(e.errorCode);
            return AstStatus.INVALID_PARAMETER;
        }

        // Android O and later check READ_PHONE_STATE and ask the user when it is denied; below M
        // only WRITE_EXTERNAL_STORAGE is checked; from M up to, but not including, O neither
        // permission is checked here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                packageManager.checkPermission(Manifest.permission.READ_PHONE_STATE, packageName) ==
                        PackageManager.PERMISSION_DENIED) {
            // Reached only when the permission is denied, so this call blocks until the permission
            // screen goes away.
            if (!requestPhonePermission()) {
                reportError(ErrorCode.ERROR_MISSING_READ_PHONE_STATE_PERMISSION.getCode());
                return AstStatus.INTERNAL_ERROR;
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                packageManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        packageName) ==
                        PackageManager.PERMISSION_DENIED) {
            reportError(ErrorCode.ERROR_MISSING_WRITE_EXTERNAL_STORAGE_PERMISSION.getCode());
            return AstStatus.INTERNAL_ERROR;
        }

        return AstStatus.OK;
    }

    /**
     * Exact, case-sensitive match: "software" gives 1, "hardware" gives 2, and anything else,
     * "Hardware" included, gives 3. The parameter is required, so a missing value throws before
     * equals is reached.
     */
    public final int getCertificatePolicy() throws SdkException {
        final String policy =
                parameterReader.getParameter(String.class, AstConfigParameter.CERTIFICATE_POLICY);
        if (policy.equals("software")) {
            return CertificatePolicy.SOFTWARE;
        } else if (policy.equals("hardware")) {
            return CertificatePolicy.HARDWARE;
        } else {
            return CertificatePolicy.OTHER;
        }
    }

    /**
     * Returns the value captured at construction without asking the listener again.
     */
    public final String getConfigBundle() throws SdkException {
        return configBundle;
    }

    /**
     * Thread that delivers one error code to the listener together with the VIRTUALDEVICE device
     * type.
     */
    final class ReportThread extends Thread {
        private int code;
        private AstSdkListener listener;

        public ReportThread(final int code, final AstSdkListener listener) {
            this.code = code;
            this.listener = listener;
        }

        @Override
        public final void run() {
            listener.onReport(deviceType, code);
        }
    }

    /**
     * Accepts either ".*" for any device or a rule such as ">=normal;>=600": the part after the
     * semicolon is a smallest width in dp used from API 13 on, the part before it a screen size
     * class used on older systems. A malformed rule or a device outside the range raises
     * UNSUPPORTED_HOST_DEVICE and returns INVALID_STATE; an unreadable parameter returns
     * INVALID_PARAMETER.
     */
    public final AstStatus checkAllowedHostDevices() {
        final Configuration configuration =
                AppContext.INSTANCE.getContext().getResources().getConfiguration();
        final String param;
        /* get the parameter */
        try {
            param =
                    parameterReader.getParameter(String.class, AstConfigParameter.ALLOWED_HOST_DEVICES);
        } catch (final SdkException e) {
            reportError(e.errorCode);
            return AstStatus.INVALID_PARAMETER;
        }

        /* check if parameters are valid */
        final boolean isApi13;        //smallestWidth available
        final boolean inclSize;        //minimal size of device
        final int testSize;            //small, normal, large, xlarge
        final String sizeStr;
        // Used only after the format check passes, which guarantees a semicolon, so a -1 from
        // indexOf never reaches substring.
        final int limitRight = param.indexOf(';');
        int deviceSize;
        LOG.tag(logTag).code(10575).log();
        // String.matches requires the whole value to fit: "<=" or ">=", one of the four size
        // names, ";", then "<=" or ">=" and exactly three digits; ">normal;>=600" and
        // ">=normal;>=60" both fail.
        if (!param.matches("^(\\.\\*|[<>][=](small|normal|large|xlarge)[;][<>][=][0-9]{3})")) {
            /* does not match general format
             */
            LOG.tag(logTag).code(10576).arg(param).log();
            listener.onInformationAvailable(AstContextType.SYSTEM,
                    AstInformationKey.UNSUPPORTED_HOST_DEVICE, null);
            return AstStatus.INVALID_STATE;
        } else if (param.equals(".*")) {
            /* all devices are allowed */
            LOG.tag(logTag).code(10577).log();
            return AstStatus.OK;
        } else {
            /* we have all small, normal,... versions */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                isApi13 = true;
                //right of semicolon
                sizeStr = param.substring(limitRight).trim();
            } else {
                isApi13 = false;
                //left of semicolon
                sizeStr = param.substring(0, limitRight).trim();
            }
            // ">=" means the device must be at least the given size and "<=" at most; both bounds
            // are inclusive.
            if (sizeStr.contains(">=")) {
                //the size has to be bigger
                inclSize = true;
            } else {
                //the size may be maximal the given size
                inclSize = false;
            }
            // For example ";>=600" becomes "600" and "<=large" becomes "large".
            final String size = sizeStr.replaceAll("[><=;]", "");

            LOG.tag(logTag).code(10578).arg(size).code(10579)
                    .arg(Build.VERSION.SDK_INT).log();
            if (isApi13) {
                //device sizes in dp
                deviceSize = Integer.valueOf(size);
                int smallestWidth = -1;
                try {
                    final Class<?> configurationClass = configuration.getClass();
                    // Read by reflection; any failure reports an error and returns INVALID_STATE
                    // instead of comparing against -1.
                    final Field sw = configurationClass.getDeclaredField("smallestScreenWidthDp");
                    smallestWidth = sw.getInt(configuration);
                    LOG.tag(logTag).code(10580).arg(smallestWidth).log();
                } catch (final Exception e) {
                    reportError(ErrorCode.ERROR_ALLOWED_HOST_DEVICES_ACCESSING_DEVICE_CONFIG.getCode());
                    LOG.tag(logTag).code(10582).log();
                    return AstStatus.INVALID_STATE;
                }
                // Example: rule ">=600" passes with smallestWidth 720 and fails with 480; rule
                // "<=600" passes with 600 because equality is allowed in both directions.
                if ((smallestWidth <= deviceSize && !inclSize) ||
                        (smallestWidth >= deviceSize && inclSize)) {
                    LOG.tag(logTag).code(10581).log();
                    return AstStatus.OK;
                }
            } else {
                //device sizes are small, normal, large, xlarge. 1,2,3,4
                if (size.equals("small")) {
                    testSize = Configuration.SCREENLAYOUT_SIZE_SMALL;
                } else if (size.equals("normal")) {
                    testSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
                } else if (size.equals("large")) {
                    testSize = Configuration.SCREENLAYOUT_SIZE_LARGE;
                } else if (size.equals("xlarge")) {
                    testSize = Configuration.SCREENLAYOUT_SIZE_XLARGE;
                } else {
                    testSize = 0;
                }
                LOG.tag(logTag).code(10583)
                        .arg((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)).log();
                // The masked screenLayout holds the size class, and the Configuration constants
                // order it small < normal < large < xlarge, so ">=normal" accepts normal, large
                // and xlarge.
                if (((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= testSize &&
                        !inclSize) || ((configuration.screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) >= testSize && inclSize)) {
                    LOG.tag(logTag).code(10584).log();
                    return AstStatus.OK;
                }
            }
            // Reached when the rule was well formed but the device falls outside it.
            LOG.tag(logTag).code(10585).log();
            listener.onInformationAvailable(AstContextType.SYSTEM,
                    AstInformationKey.UNSUPPORTED_HOST_DEVICE, null);
            return AstStatus.INVALID_STATE;
        }
    }

    /**
     * The parameter is required, so a missing value throws instead of failing on unboxing.
     */
    public final int getBluetoothDisableTimeout() throws SdkException {
        return parameterReader
                .getParameter(Integer.class, AstConfigParameter.BLUETOOTH_DISABLE_TIMEOUT);
    }

    /**
     * WHITELIST is optional, so null is returned when it is unset.
     */
    public final List<String> getWhitelist() throws SdkException {
        return parameterReader.getListParameter(AstConfigParameter.WHITELIST);
    }

    /**
     * Optional, so null is returned when it is unset.
     */
    public final String getWebViewErrorPage() throws SdkException {
        return parameterReader
                .getParameter(String.class, AstConfigParameter.WEB_VIEW_ERROR_PAGE);
    }
}
