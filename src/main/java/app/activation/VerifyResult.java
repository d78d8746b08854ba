package app.activation;

import com.selrira.midapp.ast.api.messaging.result.AstVerifyResult;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Result of a message verification: the status, the message and the signer data the native side
 * wrote.
 */
public final class VerifyResult extends DataResult implements AstVerifyResult {
  private final byte[] signer;

  public VerifyResult(final ByteArrayOutputStream message, final ByteArrayOutputStream signer, final int status) {
    super(message, status);
    this.signer = signer.toByteArray();
  }

  @Override
  public boolean equals(final Object o) {
    return super.equals(o) && Arrays.equals(((VerifyResult) o).signer, this.signer);
  }

  @Override
  public byte[] getVerifiedData() {
    return this.data;
  }

  @Override
  public byte[] getSignerCertificate() {
    return this.signer;
  }
}
