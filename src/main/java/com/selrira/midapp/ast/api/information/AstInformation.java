package com.selrira.midapp.ast.api.information;

/**
 * Information about the running SDK (AstSdk.getInformation).
 */
public interface AstInformation {
    ClientInformation getClientInformation();

    /**
     * What the app passed to AstSdk.init.
     */
    interface ClientInformation {
        String getLocale();

        /** the 6-byte version header */
        byte[] getVersion();

        String getAppName();
    }
}
