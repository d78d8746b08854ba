package app.activation;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.result.AstMediaVerifyResult;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Result of a stream verification: the status and the data the native side wrote.
 */
public final class MediaVerifyResult implements AstMediaVerifyResult {
  private final byte[] data;
  private final AstStatus status;

  public MediaVerifyResult(final ByteArrayOutputStream data, final int status) {
    this.data = data.toByteArray();
    this.status = AstStatus.find(status);
  }

  @Override
  public boolean equals(final Object o) {
    if (o instanceof MediaVerifyResult) {
      final MediaVerifyResult other = (MediaVerifyResult) o;
      return other.status == this.status && Arrays.equals(other.data, this.data);
    }
    return false;
  }

  @Override
  public AstStatus getStatus() {
    return this.status;
  }

  @Override
  public byte[] getSignerCertificate() {
    return this.data;
  }

  @Override
  public String toString() {
    return this.status.toString();
  }
}
