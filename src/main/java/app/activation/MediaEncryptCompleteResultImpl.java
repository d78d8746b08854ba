package app.activation;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.result.AstMediaEncryptCompleteResult;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Type for a encryption complete of a media stream.
 */
public final class MediaEncryptCompleteResultImpl implements AstMediaEncryptCompleteResult {

  /**
   * The Secrets.
   */
  private final byte[] secrets;

  /**
   * The Status.
   */
  private final AstStatus status;

  /**
   * MediaEncryptCompleteResultImpl constructor
   *
   * @param secrets
   *     The {@link ByteArrayOutputStream} data from native library
   * @param status
   *     The return code from native library
   */
  public MediaEncryptCompleteResultImpl(final ByteArrayOutputStream secrets, final int status) {
    // toByteArray returns a copy, so later writes to the stream leave the secrets unchanged.
    this.secrets = secrets.toByteArray();
    this.status = AstStatus.find(status);
  }

  @Override
  public boolean equals(final Object o) {
    if (o instanceof MediaEncryptCompleteResultImpl) {
      final MediaEncryptCompleteResultImpl other = (MediaEncryptCompleteResultImpl) o;

      // Equal only to the same class with the same status and the same secret bytes.
      return other.status == this.status && Arrays.equals(other.secrets, this.secrets);
    }

    return false;
  }

  @Override
  public int hashCode() {
    return 31 * (this.status == null ? 0 : this.status.hashCode()) + Arrays.hashCode(this.secrets);
  }

  @Override
  public byte[] getSecrets() {
    // This returns the held array itself. Changes made through it alter this result and its
    // equality.
    return this.secrets;
  }

  @Override
  public AstStatus getStatus() {
    return this.status;
  }

  @Override
  public String toString() {
    // Only the status is shown, so the secrets never appear in logged text.
    return this.status.toString();
  }
}
