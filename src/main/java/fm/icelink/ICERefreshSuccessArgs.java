package fm.icelink;

/**
 * Arguments for a refreshed allocation, with the lifetime the server granted in seconds.
 */
class ICERefreshSuccessArgs extends fm.Dynamic
{
    private int _lifetime;

    public int getLifetime()
    {
        return _lifetime;
    }

    public void setLifetime(int value)
    {
        _lifetime = value;
    }
}
