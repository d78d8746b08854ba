package com.selrira.midapp.ast.api;

import com.selrira.midapp.ast.api.enums.AstDeviceType;

/**
 * Update functions, given by AstSdk.registerUpdate; outcomes go to the AstUpdateListener.
 */
public interface AstUpdate {
    void doStartUpdate(AstDeviceType deviceId);

    void doOpenInfoUrl(AstDeviceType deviceId);
}
