package fm.icelink;

/**
 * Arguments for the local addresses an ICE agent is about to gather candidates on. Handlers may
 * replace the list.
 */
class ICEAgentLocalAddressesArgs extends fm.Dynamic
{
    private ICELocalAddress[] _localAddresses;

    public ICELocalAddress[] getLocalAddresses()
    {
        return _localAddresses;
    }

    public void setLocalAddresses(ICELocalAddress[] value)
    {
        _localAddresses = value;
    }
}
