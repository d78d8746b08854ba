package fm.icelink;

import fm.Dynamic;

/**
 * Arguments for SignalProvider.start.
 */
public class StartArgs extends Dynamic
{
}
