package app.activation;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.result.AstMediaDecryptResult;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Type for a decrypted message.
 */
public final class MediaDecryptResultImpl implements AstMediaDecryptResult {

  /**
   * The Decrypt Data.
   */
  private final byte[] data;

  /**
   * The Status.
   */
  private final AstStatus status;

  /**
   * MediaDecryptResultImpl constructor
   *
   * @param data
   *     The {@link ByteArrayOutputStream} data from native library
   * @param status
   *     The return code from native library
   */
  public MediaDecryptResultImpl(final ByteArrayOutputStream data, final int status) {
    // toByteArray returns a copy, so later writes to the stream leave this result unchanged.
    this.data = data.toByteArray();
    this.status = AstStatus.find(status);
  }

  @Override
  public boolean equals(final Object o) {
    if (o instanceof MediaDecryptResultImpl) {
      final MediaDecryptResultImpl other = (MediaDecryptResultImpl) o;

      // Equal only to the same class with the same status and the same bytes. A DecryptResultImpl
      // with equal content is never equal.
      return other.status == this.status && Arrays.equals(other.data, this.data);
    }

    return false;
  }

  @Override
  public int hashCode() {
    return 31 * (this.status == null ? 0 : this.status.hashCode()) + Arrays.hashCode(this.data);
  }

  @Override
  public byte[] getDecryptedData() {
    // This returns the held array itself. Caller changes alter this result and its equality.
    return this.data;
  }

  @Override
  public AstStatus getStatus() {
    return this.status;
  }

  @Override
  public String toString() {
    // Only the status is shown, so decrypted data stays out of logs.
    return this.status.toString();
  }
}
