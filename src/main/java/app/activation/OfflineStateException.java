/*
 * Checked exception that pairs the status reported to the offline listener with the ErrorCode
 * reported to the SDK listener. A single catch can then forward one failure to both.
 */
package app.activation;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.sdkapi.ErrorCode;

public final class OfflineStateException extends Exception
{
  private final AstStatus status;
  private final ErrorCode errorCode;

  public OfflineStateException(AstStatus status, ErrorCode errorCode)
  {
    this.status = status;
    this.errorCode = errorCode;
  }

  public final AstStatus getStatus()
  {
    return status;
  }

  public final ErrorCode getErrorCode()
  {
    return errorCode;
  }
}
