package app.activation;

import com.selrira.midapp.ast.api.messaging.result.AstMediaVerifyResult;

import java.io.ByteArrayOutputStream;

/**
 * Result of a stream verification: the status and the data the native side wrote.
 */
public final class MediaVerifyResult extends DataResult implements AstMediaVerifyResult {
  public MediaVerifyResult(final ByteArrayOutputStream data, final int status) {
    super(data, status);
  }

  @Override
  public byte[] getSignerCertificate() {
    return this.data;
  }
}
