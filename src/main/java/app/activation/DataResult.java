package app.activation;

import com.selrira.midapp.ast.api.enums.AstStatus;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Base of the results that hold a status and the data the native side wrote: equal only to a
 * result of the same class with the same status and the same bytes.
 */
abstract class DataResult {
  final byte[] data;
  private final AstStatus status;

  DataResult(final ByteArrayOutputStream data, final int status) {
    this.data = data.toByteArray();
    this.status = AstStatus.find(status);
  }

  @Override
  public boolean equals(final Object o) {
    if (o != null && o.getClass() == getClass()) {
      final DataResult other = (DataResult) o;
      return other.status == this.status && Arrays.equals(other.data, this.data);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return 31 * (this.status == null ? 0 : this.status.hashCode()) + Arrays.hashCode(this.data);
  }

  public AstStatus getStatus() {
    return this.status;
  }

  @Override
  public String toString() {
    return this.status.toString();
  }
}
