/*
 * Reads the SDK's configuration files from the app's packaged assets under a folder prefix that
 * ConfigChecker sets from the config bundle parameter. The single enum instance holds that prefix,
 * so every reader uses whichever folder was set last.
 */
package com.selrira.midapp.ast.sdk.configuration;

import static app.activation.LogHelper.LOG;

import android.content.res.AssetManager;

import com.selrira.midapp.ast.sdk.sdkapi.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public enum ConfigStorage {

    INSTANCE;

    /**
     * Empty means the assets root; otherwise the value ends with a slash.
     */
    private String configDirectory = "";
    private static final String logTag = "ConfigStorage";

    /**
     * Reads the whole asset into memory in 8192-byte chunks; a failure to open or read the asset
     * propagates as IOException.
     */
    private static byte[] readAsset(final String name) throws IOException {
        final InputStream inputStream;
        final AssetManager assetManager;
        assetManager = AppContext.INSTANCE.getContext().getResources().getAssets();
        inputStream = assetManager.open(name);
        // available() is only a size hint; the stream is read until end of stream, and a
        // difference from the hint is logged.
        final int length = inputStream.available();
        final ByteArrayOutputStream output = new ByteArrayOutputStream(length > 0 ? length : 8192);
        final byte[] chunk = new byte[8192];
        int count;
        while ((count = inputStream.read(chunk)) != -1) {
            output.write(chunk, 0, count);
        }
        final byte[] buffer = output.toByteArray();

        if (buffer.length != length) {
            LOG.tag(logTag).code(10569).arg(buffer.length).log();
        }

        inputStream.close();
        return buffer;
    }

    public static ConfigStorage getInstance() {
        return INSTANCE;
    }

    /**
     * For example "cfg" makes readAppConfig open "cfg/app_config.xml", while null or "" opens
     * "app_config.xml" from the root.
     */
    public final void setDirectory(final String dir) {
        if (dir != null && dir.length() != 0) {
            configDirectory = dir + "/";
        } else {
            configDirectory = "";
        }
        LOG.tag(logTag).code(10570).arg(dir).code(10571).log();
    }

    public final byte[] readAppConfig() throws IOException {
        return readAsset(configDirectory + "app_config.xml");
    }

    public final byte[] readTrustedCerts() throws IOException {
        return readAsset(configDirectory + "trusted_certs.pem");
    }


}
