package fm.icelink;

import fm.Global;

/**
 * An in-progress (no response yet) or completed relay operation, as ServerEventArgs shows it to
 * request handlers. The base of AllocateInfo, ChannelBindInfo, ConnectInfo, ConnectionBindInfo
 * and CreatePermissionInfo.
 */
public abstract class RelayInfo
{
    private STUNMessage _request;
    private STUNMessage _response;

    RelayInfo(STUNMessage request, STUNMessage response)
    {
        _request = request;
        _response = response;
    }

    /**
     * True once the operation has a success response.
     */
    public boolean getSuccess()
    {
        return _response != null && Global.equals(_response.getMessageType(), STUNMessageType.SuccessResponse);
    }

    public String getUsername()
    {
        STUNUsernameAttribute username = _request.getUsername();
        return username == null ? null : username.getValue();
    }

    public String getRealm()
    {
        STUNRealmAttribute realm = _request.getRealm();
        return realm == null ? null : realm.getValue();
    }
}
