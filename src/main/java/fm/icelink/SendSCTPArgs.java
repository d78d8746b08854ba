/*
 * The caller builds it with a stream, a channel index and a message, then sets optional callbacks.
 * The sending code later calls raiseSuccess or raiseFailure. Each of these copies the send's
 * values, the conference, the link and the dynamic properties into a new result args object and
 * invokes the matching callback.
 */
package fm.icelink;

import fm.SingleAction;

/**
 * Arguments for sending an SCTP message on a channel of a stream. onSuccess runs once the peer
 * has acknowledged the whole message, onFailure when it cannot be delivered. Values set with
 * setDynamicValue travel on to the success and failure args.
 */
public class SendSCTPArgs extends fm.Dynamic
{
    private Stream _stream;
    private int _channelIndex;
    private SCTPMessage _message;
    private SingleAction<SendSCTPSuccessArgs> _onSuccess;
    private SingleAction<SendSCTPFailureArgs> _onFailure;

    /**
     * The stream, channel index and message are fixed at construction and have no setters; only
     * the two callbacks can change afterwards.
     */
    public SendSCTPArgs(Stream stream, int channelIndex, SCTPMessage message)
    {
        _stream = stream;
        _channelIndex = channelIndex;
        _message = message;
    }

    public Stream getStream()
    {
        return _stream;
    }

    public int getChannelIndex()
    {
        return _channelIndex;
    }

    public SCTPMessage getMessage()
    {
        return _message;
    }

    public SingleAction<SendSCTPSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<SendSCTPSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public SingleAction<SendSCTPFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<SendSCTPFailureArgs> value)
    {
        _onFailure = value;
    }

    void raiseSuccess(Conference conference, Link link)
    {
        // Reading the field once into a local means a concurrent setOnSuccess(null) between the
        // null check and the call cannot cause a NullPointerException.
        SingleAction<SendSCTPSuccessArgs> onSuccess = _onSuccess;
        // With no handler set, no args object is built and the success is silently dropped.
        if (onSuccess != null)
        {
            SendSCTPSuccessArgs e = new SendSCTPSuccessArgs();
            e.setConference(conference);
            e.setLink(link);
            e.setStream(getStream());
            e.setChannelIndex(getChannelIndex());
            e.setMessage(getMessage());
            e.setDynamicProperties(getDynamicProperties());
            onSuccess.invoke(e);
        }
    }

    /**
     * Filled the same way as raiseSuccess, except that the args also carry the exception; with no
     * handler, the failure is silently dropped.
     */
    void raiseFailure(Conference conference, Link link, Exception exception)
    {
        // One read into a local keeps the check and the invocation on the same handler, even if
        // the field is changed concurrently.
        SingleAction<SendSCTPFailureArgs> onFailure = _onFailure;
        if (onFailure != null)
        {
            SendSCTPFailureArgs e = new SendSCTPFailureArgs();
            e.setConference(conference);
            e.setLink(link);
            e.setStream(getStream());
            e.setChannelIndex(getChannelIndex());
            e.setMessage(getMessage());
            e.setException(exception);
            e.setDynamicProperties(getDynamicProperties());
            onFailure.invoke(e);
        }
    }
}
