package fm.icelink;

/**
 * Arguments for the completion of an ICE create, raised after success or failure.
 */
class ICECreateCompleteArgs extends fm.Dynamic
{
}
