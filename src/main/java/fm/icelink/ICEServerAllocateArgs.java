/*
 * Carries the inputs and result callbacks for allocating from one host candidate against a list of
 * servers: parallel arrays of server addresses, usernames, realms and passwords, plus a current
 * index. The four single-value getters all read their array at that same index, so entries at one
 * position belong together. Each returns null once the index reaches its array's length, so arrays
 * of different lengths are tolerated. The constructor requires all five inputs to be non-null,
 * while the index and callbacks are set afterwards.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.Dynamic;
import fm.SingleAction;

class ICEServerAllocateArgs extends Dynamic
{

    /**
     * Private variables.
     */

    private ICEUdpHostCandidate _hostCandidate;

    /**
     * Defaults to 0, so the first entry of each array is selected until setIndex is called.
     */
    private int _index;

    private SingleAction<ICEServerAllocateCompleteArgs> _onComplete;

    private SingleAction<ICEServerAllocateFailureArgs> _onFailure;

    private SingleAction<ICEServerAllocateSuccessArgs> _onSuccess;

    private String[] _passwords;

    private String[] _realms;

    private TransportAddress[] _serverAddresses;

    private String[] _usernames;

    /**
     * Public properties.
     */

    public ICEUdpHostCandidate getHostCandidate()
    {
        return this._hostCandidate;
    }

    public int getIndex()
    {
        return this._index;
    }

    public SingleAction<ICEServerAllocateCompleteArgs> getOnComplete()
    {
        return this._onComplete;
    }

    public SingleAction<ICEServerAllocateFailureArgs> getOnFailure()
    {
        return this._onFailure;
    }

    public SingleAction<ICEServerAllocateSuccessArgs> getOnSuccess()
    {
        return this._onSuccess;
    }

    public String getPassword()
    {
        // With three passwords, index 2 gives the third one and index 3 gives null; a passwords
        // array shorter than serverAddresses yields null for the later servers.
        return ((this.getIndex() < ArrayExtensions.getLength(this.getPasswords())) ? this.getPasswords()[this.getIndex()] : null);
    }

    public String[] getPasswords()
    {
        return this._passwords;
    }

    public String getRealm()
    {
        // Follows the same rule, so the realm at position i belongs to the server at position i.
        return ((this.getIndex() < ArrayExtensions.getLength(this.getRealms())) ? this.getRealms()[this.getIndex()] : null);
    }

    public String[] getRealms()
    {
        return this._realms;
    }

    public TransportAddress getServerAddress()
    {
        // Returns null once the index passes the last address, for example index 2 with two
        // addresses.
        return ((this.getIndex() < ArrayExtensions.getLength(this.getServerAddresses())) ? this.getServerAddresses()[this.getIndex()] : null);
    }

    public TransportAddress[] getServerAddresses()
    {
        return this._serverAddresses;
    }

    public String getUsername()
    {
        return ((this.getIndex() < ArrayExtensions.getLength(this.getUsernames())) ? this.getUsernames()[this.getIndex()] : null);
    }

    public String[] getUsernames()
    {
        return this._usernames;
    }

    /**
     * Instance constructor.
     */

    public ICEServerAllocateArgs(ICEUdpHostCandidate hostCandidate, TransportAddress[] serverAddresses, String[] usernames, String[] realms, String[] passwords) throws Exception
    {
        // Each input is checked in turn, and the first null one raises a plain Exception naming
        // it; array contents and lengths are not checked.
        if (hostCandidate == null) {
            throw new Exception("hostCandidate cannot be null.");
        }

        if (serverAddresses == null) {
            throw new Exception("serverAddresses cannot be null.");
        }

        if (usernames == null) {
            throw new Exception("usernames cannot be null.");
        }

        if (realms == null) {
            throw new Exception("realms cannot be null.");
        }

        if (passwords == null) {
            throw new Exception("passwords cannot be null.");
        }

        this.setHostCandidate(hostCandidate);
        this.setServerAddresses(serverAddresses);
        this.setUsernames(usernames);
        this.setRealms(realms);
        this.setPasswords(passwords);
    }

    /**
     * Public properties.
     */

    public void setHostCandidate(ICEUdpHostCandidate value)
    {
        this._hostCandidate = value;
    }

    /**
     * Not bounds-checked here; an index past the end only makes the single-value getters return
     * null.
     */
    public void setIndex(int value)
    {
        this._index = value;
    }

    public void setOnComplete(SingleAction<ICEServerAllocateCompleteArgs> value)
    {
        this._onComplete = value;
    }

    public void setOnFailure(SingleAction<ICEServerAllocateFailureArgs> value)
    {
        this._onFailure = value;
    }

    public void setOnSuccess(SingleAction<ICEServerAllocateSuccessArgs> value)
    {
        this._onSuccess = value;
    }

    /**
     * Unlike the constructor, the setters do not reject null.
     */
    public void setPasswords(String[] value)
    {
        this._passwords = value;
    }

    public void setRealms(String[] value)
    {
        this._realms = value;
    }

    public void setServerAddresses(TransportAddress[] value)
    {
        this._serverAddresses = value;
    }

    public void setUsernames(String[] value)
    {
        this._usernames = value;
    }
}
