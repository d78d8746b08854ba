package app.activation;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.result.AstEncryptResult;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Type for an encrypted message.
 */
public final class EncryptResultImpl implements AstEncryptResult {

  /**
   * The Encrypt Data.
   */
  private final byte[] data;

  /**
   * The Status.
   */
  private final AstStatus status;

  /**
   * EncryptResultImpl constructor
   *
   * @param data
   *     The {@link ByteArrayOutputStream} data from native library
   * @param status
   *     The return code from native library
   */
  public EncryptResultImpl(final ByteArrayOutputStream data, final int status) {
    // toByteArray returns a copy, so later writes to the stream leave this result unchanged.
    this.data = data.toByteArray();
    this.status = AstStatus.find(status);
  }

  @Override
  public boolean equals(final Object o) {
    if (o instanceof EncryptResultImpl) {
      final EncryptResultImpl other = (EncryptResultImpl) o;

      // Equal only to the same class with the same status and the same bytes.
      return other.status == this.status && Arrays.equals(other.data, this.data);
    }

    return false;
  }

  @Override
  public int hashCode() {
    return 31 * (this.status == null ? 0 : this.status.hashCode()) + Arrays.hashCode(this.data);
  }

  @Override
  public byte[] getEncryptedData() {
    // This returns the held array itself. Caller changes alter this result and its equality.
    return this.data;
  }

  @Override
  public AstStatus getStatus() {
    return this.status;
  }

  @Override
  public String toString() {
    // Only the status is shown, so encrypted data stays out of logs.
    return this.status.toString();
  }
}
