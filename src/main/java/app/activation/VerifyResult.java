package app.activation;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.result.AstVerifyResult;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Result of a message verification: the status, the message and the signer data the native side
 * wrote.
 */
public final class VerifyResult implements AstVerifyResult {
  private final byte[] message;
  private final byte[] signer;
  private final AstStatus status;

  public VerifyResult(final ByteArrayOutputStream message, final ByteArrayOutputStream signer, final int status) {
    this.message = message.toByteArray();
    this.signer = signer.toByteArray();
    this.status = AstStatus.find(status);
  }

  @Override
  public boolean equals(final Object o) {
    if (o instanceof VerifyResult) {
      final VerifyResult other = (VerifyResult) o;
      return other.status == this.status && Arrays.equals(other.message, this.message) && Arrays.equals(other.signer, this.signer);
    }
    return false;
  }

  @Override
  public AstStatus getStatus() {
    return this.status;
  }

  @Override
  public byte[] getVerifiedData() {
    return this.message;
  }

  @Override
  public byte[] getSignerCertificate() {
    return this.signer;
  }

  @Override
  public String toString() {
    return this.status.toString();
  }
}
