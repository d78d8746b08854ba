/*
 * Wraps a TURN refresh request and, once it is answered, its response. The lifetime, nonce, realm
 * and username getters and setters read and write attributes on the request message. getSuccess
 * and getTimeToExpiry read only the response. The one-argument constructor leaves the response
 * null, so those two report false and -1 until a response is supplied.
 */
package fm.icelink;

import fm.Global;

/**
 * An in-progress or completed refresh operation.
 */
public class RefreshInfo
{
    private STUNMessage _request;
    private STUNMessage _response;

    public int getLifetime()
    {
        STUNLifetimeAttribute lifetime = _request.getLifetime();
        // A missing lifetime attribute is reported as -1, the same value setLifetime treats as
        // removing the attribute.
        return lifetime == null ? -1 : lifetime.getLifetime();
    }

    public String getNonce()
    {
        STUNNonceAttribute nonce = _request.getNonce();
        return nonce == null ? null : nonce.getValue();
    }

    public String getRealm()
    {
        STUNRealmAttribute realm = _request.getRealm();
        return realm == null ? null : realm.getValue();
    }

    /**
     * Gets a value indicating whether the operation succeeded.
     * @returns True if the refresh operation succeeded, otherwise false.
     */
    public boolean getSuccess()
    {
        // A null response means the request has not been answered and counts as failure; otherwise
        // only the SuccessResponse message type counts as success.
        return _response == null ? false : Global.equals(_response.getMessageType(), STUNMessageType.SuccessResponse);
    }

    /**
     * The time, in seconds, until the allocation expires.
     * @returns The lifetime of the allocation if successful, otherwise -1.
     */
    public int getTimeToExpiry()
    {
        // -1 covers two cases: no response yet, and a response that carries no lifetime attribute.
        int timeToExpiry = -1;
        if (_response != null)
        {
            STUNLifetimeAttribute lifetime = _response.getLifetime();
            if (lifetime != null)
            {
                timeToExpiry = lifetime.getLifetime();
            }
        }
        return timeToExpiry;
    }

    public String getUsername()
    {
        STUNUsernameAttribute username = _request.getUsername();
        return username == null ? null : username.getValue();
    }

    RefreshInfo(STUNMessage request, STUNMessage response)
    {
        _request = request;
        _response = response;
    }

    RefreshInfo(STUNMessage request)
    {
        this(request, null);
    }

    public void setLifetime(int value)
    {
        // Zero is stored as a real lifetime attribute. Any negative value clears the attribute, so
        // getLifetime then returns -1.
        if (value >= 0)
        {
            _request.setLifetime(new STUNLifetimeAttribute(value));
        }
        else
        {
            _request.setLifetime(null);
        }
    }

    public void setNonce(String value)
            throws Exception {
        _request.setNonce(new STUNNonceAttribute(value));
    }

    public void setRealm(String value)
            throws Exception {
        _request.setRealm(new STUNRealmAttribute(value));
    }

    public void setUsername(String value)
            throws Exception {
        _request.setUsername(new STUNUsernameAttribute(value));
    }
}
