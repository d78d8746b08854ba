/*
 * Carries a host candidate and a list of server addresses for binding, with a current index that
 * selects one address. Success, failure and completion callbacks are set after construction.
 * getServerAddress returns the address at the index, or null once the index reaches the array's
 * length.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.Dynamic;
import fm.SingleAction;

class ICEServerBindArgs extends Dynamic
{

    /**
     * Private variables.
     */

    private ICEUdpHostCandidate _hostCandidate;

    /**
     * Starts at 0, which selects the first server address until setIndex is called.
     */
    private int _index;

    private SingleAction<ICEServerBindCompleteArgs> _onComplete;

    private SingleAction<ICEServerBindFailureArgs> _onFailure;

    private SingleAction<ICEServerBindSuccessArgs> _onSuccess;

    private TransportAddress[] _serverAddresses;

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

    public SingleAction<ICEServerBindCompleteArgs> getOnComplete()
    {
        return this._onComplete;
    }

    public SingleAction<ICEServerBindFailureArgs> getOnFailure()
    {
        return this._onFailure;
    }

    public SingleAction<ICEServerBindSuccessArgs> getOnSuccess()
    {
        return this._onSuccess;
    }

    public TransportAddress getServerAddress()
    {
        // With two addresses, index 0 and 1 return them and index 2 returns null.
        return ((this.getIndex() < ArrayExtensions.getLength(this.getServerAddresses())) ? this.getServerAddresses()[this.getIndex()] : null);
    }

    public TransportAddress[] getServerAddresses()
    {
        return this._serverAddresses;
    }

    /**
     * Instance constructor.
     */

    public ICEServerBindArgs(ICEUdpHostCandidate hostCandidate, TransportAddress[] serverAddresses) throws Exception
    {
        // Both inputs must be non-null, or a plain Exception naming the first null one is thrown;
        // the array's contents are not checked.
        if (hostCandidate == null) {
            throw new Exception("hostCandidate cannot be null.");
        }

        if (serverAddresses == null) {
            throw new Exception("serverAddresses cannot be null.");
        }

        this.setServerAddresses(serverAddresses);
        this.setHostCandidate(hostCandidate);
    }

    /**
     * Public properties.
     */

    public void setHostCandidate(ICEUdpHostCandidate value)
    {
        this._hostCandidate = value;
    }

    /**
     * Not bounds-checked; getServerAddress turns an index past the end into null.
     */
    public void setIndex(int value)
    {
        this._index = value;
    }

    public void setOnComplete(SingleAction<ICEServerBindCompleteArgs> value)
    {
        this._onComplete = value;
    }

    public void setOnFailure(SingleAction<ICEServerBindFailureArgs> value)
    {
        this._onFailure = value;
    }

    public void setOnSuccess(SingleAction<ICEServerBindSuccessArgs> value)
    {
        this._onSuccess = value;
    }

    /**
     * Unlike the constructor, this setter does not reject null.
     */
    public void setServerAddresses(TransportAddress[] value)
    {
        this._serverAddresses = value;
    }
}
