package fm.icelink;

/**
 * The state of a component's check list.
 */
enum ICECheckListState
{
    Running,
    Completed,
    Failed
}
