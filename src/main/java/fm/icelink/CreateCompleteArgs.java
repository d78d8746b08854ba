package fm.icelink;

/**
 * Arguments for the completion of a create, raised after success or failure.
 */
public class CreateCompleteArgs extends BaseLinkArgs
{
}
