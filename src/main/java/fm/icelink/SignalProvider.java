/*
 * Abstract base for a signalling transport that exchanges IceLink signals. Subclasses implement
 * starting, stopping and sending candidates and offers or answers. Incoming signals are handed to
 * raiseCandidate and raiseOfferAnswer, which forward them to handlers registered through the
 * package-private add and remove methods. The conference id is fixed at construction.
 */
package fm.icelink;

import fm.Delegate;
import fm.Dynamic;
import fm.SingleAction;

/**
 * A signal provider for exchanging IceLink signals.
 */
public abstract class SignalProvider extends Dynamic
{
	/**
	 * Assigned only by the constructor, since its setter is private.
	 */
	private String _conferenceId;

	/**
	 * Get the conference identifier.
	 * @return The conference identifier.
	 */
	public String getConferenceId()
	{
		return _conferenceId;
	}

	/**
	 * Set the conference identifier.
	 * @param value The conference identifier.
	 */
	private void setConferenceId(String value)
	{
		_conferenceId = value;
	}

	/**
	 * Initializes a new instance of the signal provider class.
	 * @param conferenceId A conference identifier.
	 */
	public SignalProvider(String conferenceId)
	{
		setConferenceId(conferenceId);
	}

	public abstract void start(StartArgs startArgs) throws Exception;
	public abstract void stop(StopArgs stopArgs) throws Exception;
	public abstract void sendCandidate(SendCandidateArgs e) throws Exception;
	public abstract void sendOfferAnswer(SendOfferAnswerArgs e) throws Exception;

	private SingleAction<ReceiveCandidateArgs> _receivedCandidate;
	/**
	 * Delegate.combine chains the new handler onto any existing ones; returning ev gives the
	 * caller the reference to pass to removeReceivedCandidate later.
	 */
	SingleAction<ReceiveCandidateArgs> addReceivedCandidate(SingleAction<ReceiveCandidateArgs> ev)
	{
		_receivedCandidate = Delegate.combine(_receivedCandidate, ev);
		return ev;
	}
	void removeReceivedCandidate(SingleAction<ReceiveCandidateArgs> ev)
	{
		_receivedCandidate = Delegate.remove(_receivedCandidate, ev);
	}
	public void raiseCandidate(ReceiveCandidateArgs receiveCandidateArgs)
	{
		// Reading the field into a local means the null check and the invoke see the same handler
		// chain, even if a handler is removed in between.
		SingleAction<ReceiveCandidateArgs> _event = this._receivedCandidate;
		if (_event != null)
		{
			_event.invoke(receiveCandidateArgs);
		}
	}

	private SingleAction<ReceiveOfferAnswerArgs> _receivedOfferAnswer;
	/**
	 * Chains the handler the same way as addReceivedCandidate and returns it for later removal.
	 */
	SingleAction<ReceiveOfferAnswerArgs> addReceivedOfferAnswer(SingleAction<ReceiveOfferAnswerArgs> ev)
	{
		_receivedOfferAnswer = Delegate.combine(_receivedOfferAnswer, ev);
		return ev;
	}
	void removeReceivedOfferAnswer(SingleAction<ReceiveOfferAnswerArgs> ev)
	{
		_receivedOfferAnswer = Delegate.remove(_receivedOfferAnswer, ev);
	}
	public void raiseOfferAnswer(ReceiveOfferAnswerArgs receiveOfferAnswerArgs)
	{
		// Copied to a local so the null check and the invoke use the same handler chain.
		SingleAction<ReceiveOfferAnswerArgs> _event = this._receivedOfferAnswer;
		if (_event != null)
		{
			_event.invoke(receiveOfferAnswerArgs);
		}
	}
}
