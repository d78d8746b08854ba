package com.selrira.midapp.ast.api.messaging;

import com.selrira.midapp.ast.api.enums.AstKeyMode;

/**
 * Messaging identity functions, given by AstSdk.doRegisterMessaging; outcomes go to the AstMessagingListener.
 */
public interface AstMessaging {
    void doCreateIdentity();

    void doDeleteIdentity();

    void doExportIdentity(AstKeyMode integrity, char[] password);

    void doGetCertificates();

    void doImport(AstKeyMode integrity, byte[] identity, char[] password);
}
