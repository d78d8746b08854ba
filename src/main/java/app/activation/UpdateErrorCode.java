/*
 * Codes sent in SDK alerts when one of the nested UpdateDispatcher callbacks throws, one value per
 * callback.
 */
package app.activation;

public enum UpdateErrorCode
{
  UNCHECKED_EXCEPTION_ON_UPDATE_BEGIN(1), //
  UNCHECKED_EXCEPTION_ON_OPEN_INFO_URL_END(2), //
  UNCHECKED_EXCEPTION_ON_UPDATE_INFORMATION_AVAILABLE(3);

  int code;

  UpdateErrorCode(int code)
  {
    this.code = code;
  }
}
