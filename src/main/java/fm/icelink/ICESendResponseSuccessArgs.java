package fm.icelink;

/**
 * Arguments for a STUN response that was sent.
 */
class ICESendResponseSuccessArgs extends ICESendResponseCompleteArgs
{
}
