package fm.icelink;

/**
 * The result of comparing two items: the first ranks below, the same as, or above the second.
 */
public enum CompareResult
{
    Negative,
    Equal,
    Positive
}
