/*
 * Receives the outcome of each AstMessaging call as a status, one method per call. Creating an
 * identity and getting certificates also deliver certificates, and export delivers the exported
 * identity.
 */
package com.selrira.midapp.ast.api.messaging;

import com.selrira.midapp.ast.api.enums.AstStatus;

/**
 * Receives the outcome of AstMessaging calls.
 */
public interface AstMessagingListener {
    void onCreateIdentityEnd(AstStatus status, byte[] encryptionCertificate, byte[] signatureCertificate);

    void onExportIdentityEnd(AstStatus status, byte[] identity);

    void onGetCertificatesEnd(AstStatus status, byte[] encryptionCertificate, byte[] signatureCertificate, byte[] caCertificate);

    void onImportEnd(AstStatus status);

    void onDeleteIdentityEnd(AstStatus status);
}
