package com.selrira.midapp.ast.api.messaging;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.result.AstMediaSignResult;

/**
 * Signs a stream: init, update per chunk, complete.
 */
public interface AstMediaSign {
    AstStatus init();

    AstStatus update(byte[] message);

    AstMediaSignResult complete();
}
