package fm.icelink;

/**
 * Arguments for a refreshed allocation.
 */
class ICERefreshSuccessArgs extends fm.Dynamic
{
}
