/*
 * Receives AstUpdate outcomes per device. Update flows report an AstUpdateStatus, and available
 * updates arrive with their name, version, type and size.
 */
package com.selrira.midapp.ast.api;

import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateType;

/**
 * Receives the outcome of AstUpdate calls and reports of available updates.
 */
public interface AstUpdateListener {
    /**
     * Pairs with AstUpdate.doOpenInfoUrl by name, and reports an AstUpdateStatus rather than an
     * AstStatus.
     */
    void onOpenInfoUrlEnd(AstDeviceType deviceId, AstUpdateStatus updateStatus);

    void onUpdateBegin(AstDeviceType deviceId, AstUpdateStatus updateStatus);

    void onUpdateInformationAvailable(AstDeviceType deviceId, AstStatus status, String updateName, String updateVersion,
                                      AstUpdateType updateType, int downloadSize);
}
