/*
 * Mutable holder for one update-information result. UpdateDispatcher creates it blank or fully
 * populated and reads its package-visible fields directly when dispatching. A blank instance is
 * completed with set before it is dispatched.
 */
package app.activation;

import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateType;

final class UpdateInfo
{
  AstDeviceType deviceType;
  AstStatus status;
  AstUpdateType updateType;
  String name;
  String version;
  int size;

  /**
   * Leaves every field null and size 0, which toString prints as [null, null, null, null, null,
   * 0].
   */
  public UpdateInfo()
  {

  }

  public final void set(final AstDeviceType deviceType, final AstStatus status, //
      final AstUpdateType updateType, final String name, //
      final String version, final int size)
  {
    this.deviceType = deviceType;
    this.status = status;
    this.updateType = updateType;
    this.name = name;
    this.version = version;
    this.size = size;
  }

  public UpdateInfo(final AstDeviceType deviceType, final AstStatus status, //
      final AstUpdateType updateType, final String name, //
      final String version, final int size)
  {
    set(deviceType, status, updateType, name, version, size);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof UpdateInfo))
    {
      return false;
    }
    UpdateInfo other = (UpdateInfo) obj;

    // name and version compare null-safely, but status, updateType and deviceType are dereferenced
    // and must be non-null on this object.
    boolean result = //
        status.equals(other.status) //
            && (name != null ? name.equals(other.name) : other.name == null) //
            && (version != null ? version.equals(other.version)//
                : other.version == null) //
            && updateType.equals(other.updateType) //
            && deviceType.equals(other.deviceType) //
            && size == other.size;
    return result;

  }

  @Override
  public int hashCode()
  {
    // Each step multiplies by 31 before adding the next term, so the order of the terms changes
    // the result.
    int hash = 17;
    hash = hash * 31 + status.hashCode();
    hash = hash * 31 + name.hashCode();
    hash = hash * 31 + version.hashCode();
    hash = hash * 31 + name.hashCode();
    hash = hash * 31 + size;
    return hash;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    sb.append(deviceType);
    sb.append(", ");
    sb.append(status);
    sb.append(", ");
    sb.append(updateType);
    sb.append(", ");
    sb.append(name);
    sb.append(", ");
    sb.append(version);
    sb.append(", ");
    sb.append(size);
    sb.append("]");

    return sb.toString();
  }
}
