package fm.icelink;

import fm.Dynamic;

/**
 * Arguments for SignalProvider.stop.
 */
public class StopArgs extends Dynamic
{
}
