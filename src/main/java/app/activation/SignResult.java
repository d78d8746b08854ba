package app.activation;

import com.selrira.midapp.ast.api.messaging.result.AstSignResult;

import java.io.ByteArrayOutputStream;

/**
 * Result of a message signature: the status and the data the native side wrote.
 */
public final class SignResult extends DataResult implements AstSignResult {
  public SignResult(final ByteArrayOutputStream data, final int status) {
    super(data, status);
  }

  @Override
  public byte[] getSignedData() {
    return this.data;
  }
}
