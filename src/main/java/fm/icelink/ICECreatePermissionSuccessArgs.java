package fm.icelink;

/**
 * Arguments for a permission the TURN server granted.
 */
class ICECreatePermissionSuccessArgs extends fm.Dynamic
{
}
