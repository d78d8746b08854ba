package app.activation;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.result.AstAccessTokenGenerateResult;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Type for a generated JSON Web Token.
 */
public final class AccessTokenGenerateResultImpl implements AstAccessTokenGenerateResult {

  /**
   * The JSON Web Token data.
   */
  private final byte[] data;

  /**
   * The Status.
   */
  private final AstStatus status;

  /**
   * AccessTokenGenerateResultImpl constructor
   *
   * @param data
   *     The {@link ByteArrayOutputStream} data from native library
   * @param status
   *     The return code from native library
   */
  public AccessTokenGenerateResultImpl(final ByteArrayOutputStream data, final int status) {
    // toByteArray returns a copy, so later writes to the stream do not change this result. The
    // status is mapped with find, not findOrMiss.
    this.data = data.toByteArray();
    this.status = AstStatus.find(status);
  }

  @Override
  public boolean equals(final Object o) {
    if (o instanceof AccessTokenGenerateResultImpl) {
      final AccessTokenGenerateResultImpl other = (AccessTokenGenerateResultImpl) o;

      // Equal only to the same class with the same status and the same byte content.
      return other.status == this.status && Arrays.equals(other.data, this.data);
    }

    return false;
  }

  @Override
  public int hashCode() {
    return 31 * (this.status == null ? 0 : this.status.hashCode()) + Arrays.hashCode(this.data);
  }

  @Override
  public byte[] getJSONWebTokenData() {
    // This returns the held array itself. Changing it alters this result and its equality.
    return this.data;
  }

  @Override
  public AstStatus getStatus() {
    return this.status;
  }

  @Override
  public String toString() {
    // Only the status appears here, so token data stays out of logged text.
    return this.status.toString();
  }
}
