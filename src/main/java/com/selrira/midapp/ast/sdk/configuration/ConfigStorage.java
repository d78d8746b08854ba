package com.selrira.midapp.ast.sdk.configuration;

import static app.activation.LogHelper.LOG;

import android.content.res.AssetManager;

import com.selrira.midapp.ast.sdk.sdkapi.AppContext;

import java.io.IOException;
import java.io.InputStream;

public enum ConfigStorage {

    INSTANCE;

    private String configDirectory = "";
    private static final String logTag = "ConfigStorage";

    private static byte[] readAsset(final String name) throws IOException {
        final InputStream inputStream;
        final AssetManager assetManager;
        assetManager = AppContext.INSTANCE.getContext().getResources().getAssets();
        inputStream = assetManager.open(name);
        // The buffer size comes from available() and a single read() fills it; a short read is
        // only logged, and the buffer is returned at full length.
        final int length = inputStream.available();
        final byte[] buffer = new byte[length];

        final int read = inputStream.read(buffer);

        if (read != buffer.length) {
            LOG.tag(logTag).code(10569).arg(read).log();
        }

        inputStream.close();
        return buffer;
    }

    public static ConfigStorage getInstance() {
        return INSTANCE;
    }

    public final void setDirectory(final String dir) {
        // Null or empty reads from the assets root; otherwise "cfg" gives paths like
        // "cfg/app_config.xml".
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
