package app.activation;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.result.AstMediaSignResult;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Result of a stream signature: the status and the data the native side wrote.
 */
public final class MediaSignResult implements AstMediaSignResult {
  private final byte[] data;
  private final AstStatus status;

  public MediaSignResult(final ByteArrayOutputStream data, final int status) {
    this.data = data.toByteArray();
    this.status = AstStatus.find(status);
  }

  @Override
  public boolean equals(final Object o) {
    if (o instanceof MediaSignResult) {
      final MediaSignResult other = (MediaSignResult) o;
      return other.status == this.status && Arrays.equals(other.data, this.data);
    }
    return false;
  }

  @Override
  public AstStatus getStatus() {
    return this.status;
  }

  @Override
  public byte[] getSignatureData() {
    return this.data;
  }

  @Override
  public String toString() {
    return this.status.toString();
  }
}
