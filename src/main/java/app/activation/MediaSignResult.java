package app.activation;

import com.selrira.midapp.ast.api.messaging.result.AstMediaSignResult;

import java.io.ByteArrayOutputStream;

/**
 * Result of a stream signature: the status and the data the native side wrote.
 */
public final class MediaSignResult extends DataResult implements AstMediaSignResult {
  public MediaSignResult(final ByteArrayOutputStream data, final int status) {
    super(data, status);
  }

  @Override
  public byte[] getSignatureData() {
    return this.data;
  }
}
