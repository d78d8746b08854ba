package fm.icelink;

/**
 * The point at which a ServerEventArgs is raised: before a request is processed (the handler may
 * cancel it) or after.
 */
public enum EventType
{
    BeforeAllocate,
    AfterAllocate,
    BeforeBinding,
    AfterBinding,
    BeforeChannelBind,
    AfterChannelBind,
    BeforeConnect,
    AfterConnect,
    BeforeConnectionBind,
    AfterConnectionBind,
    BeforeCreatePermission,
    AfterCreatePermission,
    BeforeReceive,
    AfterReceive,
    BeforeRefresh,
    AfterRefresh,
    BeforeSend,
    AfterSend
}
