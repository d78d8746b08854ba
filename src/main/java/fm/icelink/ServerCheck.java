/*
 * Checks that a STUN or TURN server answers by binding one UDP socket per local IP address and
 * sending a request from each to the configured server. It sends a binding request when relay
 * credentials are missing and an allocate request otherwise. Each socket's request runs send, then
 * receive, then parse, with its own TimeoutTimer carried as the callback state. Every outcome path
 * (send failure, receive failure, parse error, timeout) goes through shouldRaise. Under
 * _checkCountLock, shouldRaise counts down pending sockets so the first success, or a failure once
 * no socket is left pending, reaches the CheckServerArgs callbacks at most once. After that, all
 * sockets are closed.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BooleanHolder;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.Randomizer;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;
import fm.UdpSocket;

import java.util.ArrayList;

public class ServerCheck
{
	/// check data

	private CheckServerArgs _checkArgs = null;

	/**
	 * Number of sockets whose outcome is still pending; set in check() to the number of bound
	 * sockets and decremented once by each shouldRaise call.
	 */
	private int _checkCount = 0;
	private Object _checkCountLock = new Object();

	/**
	 * Once either flag is true, shouldRaise returns false for every later call, so no second
	 * outcome is raised.
	 */
	private boolean _checkSuccess = false;
	private boolean _checkFailure = false;

	// Sockets bound for this check, closed once an outcome is raised. Guarded by _checkCountLock.
	private ArrayList<UdpSocket> _sockets = new ArrayList<UdpSocket>();
	// Sockets that have already answered a 401 challenge. Guarded by _checkCountLock.
	private ArrayList<UdpSocket> _challengedSockets = new ArrayList<UdpSocket>();

	/// constructor

	public ServerCheck(CheckServerArgs checkArgs) throws Exception
	{
		if (checkArgs == null)
		{
			throw new Exception("checkArgs cannot be null.");
		}

		_checkArgs = checkArgs;
	}

	/// checking

	private boolean shouldRaise(boolean success, boolean dontWaitForOtherSockets)
	{
		// Each call marks one socket as finished; for example, with 3 sockets, two failures take
		// the count to 2 and then 1 without raising, and the third failure reaches 0 and raises. A
		// success raises at once unless an outcome was already raised, and dontWaitForOtherSockets
		// forces a failure regardless of the count.
		boolean raise = true;

		synchronized(_checkCountLock)
		{
			_checkCount--;

			if (_checkSuccess || _checkFailure)
			{
				raise = false;
			}
			else if (success)
			{
				_checkSuccess = true;
			}
			else if (dontWaitForOtherSockets || _checkCount <= 0)
			{
				_checkFailure = true;
			}
			else
			{
				raise = false;
			}
		}

		// Closing happens outside the lock; closeSockets takes the lock only long enough to copy
		// the list.
		if (raise)
		{
			closeSockets();
		}

		return raise;
	}

	private void closeSockets()
	{
		ArrayList<UdpSocket> sockets;
		synchronized(_checkCountLock)
		{
			// The copy lets close() run without holding the lock, while the 437 path may still be
			// swapping entries in _sockets; close exceptions are ignored so one socket cannot stop
			// the rest from closing.
			sockets = new ArrayList<UdpSocket>(_sockets);
		}
		for (UdpSocket socket : sockets)
		{
			try
			{
				socket.close();
			}
			catch (Exception ex)
			{
			}
		}
	}

	private void checkReceiveFailure(UdpReceiveFailureArgs e)
	{
		// The state is the per-socket TimeoutTimer passed along from check() or
		// sendAllocateRequest.
		TimeoutTimer state = (TimeoutTimer)e.getState();
		UdpSocket socket = e.getSocket();

		Log.debugFormat
		(
			"Could not receive response from {0}:{1} via {2}:{3}. {4}",
			new String[]
			{
				_checkArgs.getServerIPAddress(),
				IntegerExtensions.toString(Integer.valueOf(_checkArgs.getServerPort())),
				socket.getLocalIPAddress(),
				IntegerExtensions.toString(Integer.valueOf(socket.getLocalPort())),
				e.getException().getMessage()
			}
		);


		// The && short-circuits, so shouldRaise, which decrements the pending count, runs only
		// when stop() returns true.
		if (state.stop() && shouldRaise(false, false))
		{
			raiseFailure(e.getException());
		}
	}

	private void checkReceiveSuccess(UdpReceiveSuccessArgs e) throws Exception
	{
		TimeoutTimer state = (TimeoutTimer)e.getState();
		UdpSocket socket = e.getSocket();

		Log.debugFormat
		(
			"Received response from {0}:{1} via {2}:{3}.",
			new String[]
			{
				e.getRemoteIPAddress(),
				IntegerExtensions.toString(Integer.valueOf(e.getRemotePort())),
				socket.getLocalIPAddress(),
				IntegerExtensions.toString(Integer.valueOf(socket.getLocalPort()))
			}
		);

		try
		{
			// A null parse result is thrown and lands in the catch below, counting as this
			// socket's failure.
			STUNMessage message = STUNMessage.parseBytes(e.getBuffer());
			if (message == null)
			{
				throw new Exception("Could not parse server response.");
			}

			STUNErrorCodeAttribute errorCode = message.getErrorCode();
			// A 401 with credentials configured is a challenge: the reply is an allocate carrying
			// the server's nonce and realm, which also adds message integrity.
			if (errorCode != null && _checkArgs.getRelayUsername() != null && _checkArgs.getRelayPassword() != null && errorCode.getCode() == 401)
			{
				synchronized(_checkCountLock)
				{
					// A second 401 on the same socket means the credentialed allocate was refused;
					// the throw is reported through the catch below as this socket's failure.
					if (_challengedSockets.contains(socket))
					{
						throw new Exception("Server rejected the relay credentials.");
					}
					_challengedSockets.add(socket);
				}

				STUNNonceAttribute nonce = message.getNonce();
				if (nonce == null)
				{
					throw new Exception("Server response did not contain nonce.");
				}

				STUNRealmAttribute realmAttr = message.getRealm();
				if (realmAttr == null)
				{
					throw new Exception("Server response did not contain realm.");
				}
				String realm = realmAttr.getValue();

				// The same timer is passed on, so the original timeout still covers the retry;
				// shouldRaise is not called here, so the socket stays pending.
				sendAllocateRequest(socket, nonce.getValue(), realm, state);
			}
			else if (errorCode != null && _checkArgs.getRelayUsername() != null && _checkArgs.getRelayPassword() != null && errorCode.getCode() == 437)
			{
				// For a 437 with credentials, a new socket is bound on the same local address and
				// replaces the old one in _sockets, so closeSockets closes the replacement; the
				// retry goes out with no nonce and the configured realm.
				UdpSocket oldSocket = socket;
				socket = getSocket(socket.getLocalIPAddress());
				oldSocket.close();
				synchronized(_checkCountLock)
				{
					_sockets.remove(oldSocket);
					if (socket != null)
					{
						_sockets.add(socket);
					}
				}
				sendAllocateRequest(socket, null, _checkArgs.getRelayRealm(), state);
			}
			else
			{
				String publicIPAddress;
				int publicPort;

				// The XOR-mapped address is preferred, and the plain mapped address is the
				// fallback; either one becomes the public address reported on success.
				STUNXorMappedAddressAttribute xorMappedAddress = message.getXorMappedAddress();
				if (xorMappedAddress != null)
				{
					publicIPAddress = xorMappedAddress.getIPAddress();
					publicPort = xorMappedAddress.getPort();
				}
				else
				{
					STUNMappedAddressAttribute mappedAddress = message.getMappedAddress();
					if (mappedAddress == null)
					{
						throw new Exception("Server response did not contain public IP address.");
					}
					publicIPAddress = mappedAddress.getIPAddress();
					publicPort = mappedAddress.getPort();
				}

				if (state.stop() && shouldRaise(true, false))
				{
					raiseSuccess(publicIPAddress, publicPort);
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception here, including one from sendAllocateRequest on the 401 and 437 paths,
			// counts as this socket's failure.
			if (state.stop() && shouldRaise(false, false))
			{
				raiseFailure(ex);
			}
		}
	}

	private void checkSendFailure(UdpSendFailureArgs e)
	{
		TimeoutTimer state = (TimeoutTimer)e.getState();
		UdpSocket socket = e.getSocket();

		Log.debugFormat
		(
			"Could not send request to {0}:{1} from {2}:{3}. {4}",
			new String[]
			{
				_checkArgs.getServerIPAddress(),
				IntegerExtensions.toString(Integer.valueOf(_checkArgs.getServerPort())),
				socket.getLocalIPAddress(),
				IntegerExtensions.toString(Integer.valueOf(socket.getLocalPort())),
				e.getException().getMessage()
			}
		);

		if (state.stop() && shouldRaise(false, false))
		{
			raiseFailure(e.getException());
		}
	}

	/**
	 * Runs after a request is sent and starts a receive on the same socket, passing the same timer
	 * as state, so the receive handlers can stop it.
	 */
	private void checkSendSuccess(UdpSendSuccessArgs e) throws Exception
	{
		UdpSocket socket = e.getSocket();

		Log.debugFormat
		(
			"Sent request to {0}:{1} from {2}:{3}.",
			new String[]
			{
				_checkArgs.getServerIPAddress(),
				IntegerExtensions.toString(Integer.valueOf(_checkArgs.getServerPort())),
				socket.getLocalIPAddress(),
				IntegerExtensions.toString(Integer.valueOf(socket.getLocalPort()))
			}
		);

		Log.debugFormat
		(
			"Receiving response from {0}:{1} via {2}:{3}...",
			new String[]
			{
				_checkArgs.getServerIPAddress(),
				IntegerExtensions.toString(Integer.valueOf(_checkArgs.getServerPort())),
				socket.getLocalIPAddress(),
				IntegerExtensions.toString(Integer.valueOf(socket.getLocalPort()))
			}
		);

		final ServerCheck check = this;
		UdpReceiveFailureArgs receiveFailureArgs = null;
		UdpReceiveSuccessArgs receiveSuccessArgs = null;
		UdpReceiveCompleteArgs receiveCompleteArgs = null;

		UdpReceiveArgs receiveArgs = new UdpReceiveArgs(e.getState());
		receiveArgs.setOnFailure(new SingleAction<UdpReceiveFailureArgs>()
		{
			public void invoke(UdpReceiveFailureArgs e)
			{
				try
				{
					check.checkReceiveFailure(e);
				}
				catch (Exception ex)
				{
				}
			}
		});
		receiveArgs.setOnSuccess(new SingleAction<UdpReceiveSuccessArgs>()
		{
			public void invoke(UdpReceiveSuccessArgs e)
			{
				try
				{
					check.checkReceiveSuccess(e);
				}
				catch (Exception ex)
				{
				}
			}
		});

		/// *** Completing synchronously?
		
		Holder<UdpReceiveSuccessArgs> successHolder = new Holder<UdpReceiveSuccessArgs>(receiveSuccessArgs);
		Holder<UdpReceiveFailureArgs> failureHolder = new Holder<UdpReceiveFailureArgs>(receiveFailureArgs);
		Holder<UdpReceiveCompleteArgs> completeHolder = new Holder<UdpReceiveCompleteArgs>(receiveCompleteArgs);
	
		// When receiveAsync reports synchronous completion, the result comes back through the
		// holders and is dispatched below.
		boolean completedSynchronously = e.getSocket().receiveAsync(receiveArgs, successHolder, failureHolder, completeHolder);
		
		receiveSuccessArgs = successHolder.getValue();
		receiveFailureArgs = failureHolder.getValue();
		receiveCompleteArgs = completeHolder.getValue();

		if (completedSynchronously)
		{
			// Non-null failure args mean the receive failed; otherwise the success args are
			// handled.
			if (receiveFailureArgs != null)
			{
				checkReceiveFailure(receiveFailureArgs);
			}
			else
			{
				checkReceiveSuccess(receiveSuccessArgs);
			}
		}
	}

	/**
	 * The state is the socket given when the timer was created in check(). The timer is not
	 * stopped here, and the socket counts as failed.
	 */
	private void checkTimeoutCallback(Object state)
	{
		UdpSocket socket = (UdpSocket)state;

		Log.debugFormat
		(
			"Check to {0}:{1} from {2}:{3} timed out.",
			new String[]
			{
				_checkArgs.getServerIPAddress(),
				IntegerExtensions.toString(Integer.valueOf(_checkArgs.getServerPort())),
				socket.getLocalIPAddress(),
				IntegerExtensions.toString(Integer.valueOf(socket.getLocalPort()))
			}
		);

		if (shouldRaise(false, false))
		{
			raiseFailure(new Exception("Check timed out."));
		}
	}

	/**
	 * Binds to a free port on localAddress, starting at a random port drawn from
	 * Randomizer.next(1024, 65536) and scanning up to 65535, then wrapping to scan 1024 up to
	 * firstPort - 1. For example, with firstPort 60000, it tries 60000..65535 and then
	 * 1024..59999. It returns null if no port binds.
	 */
	private UdpSocket getSocket(String localAddress)
	{
		UdpSocket socket = new UdpSocket(_checkArgs.getIpv6());

		int firstPort = new Randomizer().next(1024, 65536);
		boolean bound = false;

		int port = firstPort;
		while (port < 65536)
		{
			try
			{
				BooleanHolder inUse = new BooleanHolder(false);
				// A port counts as bound only when bind does not throw and leaves inUse false;
				// otherwise the loop moves to the next port with the same socket object.
				socket.bind(localAddress, port, inUse);
				if (!inUse.getValue())
				{
					bound = true;
					break;
				}
			}
			catch (Exception ex)
			{
			}
			port++;
		}

		if (!bound)
		{
			port = 1024;
			while (port < firstPort)
			{
				try
				{
					BooleanHolder inUse = new BooleanHolder(false);
					socket.bind(localAddress, port, inUse);
					if (!inUse.getValue())
					{
						bound = true;
						break;
					}
				}
				catch (Exception ex)
				{
				}
				port++;
			}
		}

		if (!bound)
		{
			socket = null;
		}

		return socket;
	}

	private void raiseFailure(Exception exception)
	{
		// Copies the request settings into the failure args along with the exception; nothing
		// happens if no failure callback is set.
		SingleAction<CheckServerFailureArgs> onFailure = _checkArgs.getOnFailure();
		if (onFailure != null)
		{
			CheckServerFailureArgs failureArgs = new CheckServerFailureArgs();
			failureArgs.setServerIPAddress(_checkArgs.getServerIPAddress());
			failureArgs.setServerPort(_checkArgs.getServerPort());
			failureArgs.setRelayUsername(_checkArgs.getRelayUsername());
			failureArgs.setRelayPassword(_checkArgs.getRelayPassword());
			failureArgs.setRelayRealm(_checkArgs.getRelayRealm());
			failureArgs.setTimeout(_checkArgs.getTimeout());
			failureArgs.setDynamicProperties(_checkArgs.getDynamicProperties());
			failureArgs.setException(exception);

			onFailure.invoke(failureArgs);
		}		
	}

	private void raiseSuccess(String publicIPAddress, int publicPort)
	{
		// Copies the request settings and the discovered public address into the success args;
		// nothing happens if no success callback is set.
		SingleAction<CheckServerSuccessArgs> onSuccess = _checkArgs.getOnSuccess();
		if (onSuccess != null)
		{
			CheckServerSuccessArgs successArgs = new CheckServerSuccessArgs();
			successArgs.setServerIPAddress(_checkArgs.getServerIPAddress());
			successArgs.setServerPort(_checkArgs.getServerPort());
			successArgs.setRelayUsername(_checkArgs.getRelayUsername());
			successArgs.setRelayPassword(_checkArgs.getRelayPassword());
			successArgs.setRelayRealm(_checkArgs.getRelayRealm());
			successArgs.setTimeout(_checkArgs.getTimeout());
			successArgs.setDynamicProperties(_checkArgs.getDynamicProperties());
			successArgs.setPublicIPAddress(publicIPAddress);
			successArgs.setPublicPort(publicPort);

			onSuccess.invoke(successArgs);
		}
	}

	/**
	 * Builds a TURN allocate request for UDP with even-port false and the relay username. The
	 * realm and nonce are each added only when non-empty. Message integrity, keyed by the
	 * long-term key from username, realm and password, is added only when both are present, so the
	 * first allocate (nonce null) goes out without it.
	 */
	private void sendAllocateRequest(UdpSocket socket, String nonce, String realm, TimeoutTimer timer) throws Exception
	{
		STUNAllocateRequest message = new STUNAllocateRequest();

		message.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getUdpProtocol()));
		message.setEvenPort(new STUNEvenPortAttribute(false));
		message.setUsername(new STUNUsernameAttribute(_checkArgs.getRelayUsername()));

		boolean setRealm = false;
		if (!StringExtensions.isNullOrEmpty(realm))
		{
			setRealm = true;
			message.setRealm(new STUNRealmAttribute(realm));
		}

		boolean setNonce = false;
		if (!StringExtensions.isNullOrEmpty(nonce))
		{
			setNonce = true;
			message.setNonce(new STUNNonceAttribute(nonce));
		}

		if (setRealm && setNonce)
		{
			message.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(_checkArgs.getRelayUsername(), realm, _checkArgs.getRelayPassword())));
		}

		final ServerCheck check = this;
		UdpSendArgs sendArgs = new UdpSendArgs(message.getBytes(), _checkArgs.getServerIPAddress(), _checkArgs.getServerPort(), timer);
		sendArgs.setOnFailure(new SingleAction<UdpSendFailureArgs>()
		{
			public void invoke(UdpSendFailureArgs e)
			{
				try
				{
					check.checkSendFailure(e);
				}
				catch (Exception ex)
				{
				}
			}
		});
		sendArgs.setOnSuccess(new SingleAction<UdpSendSuccessArgs>()
		{
			public void invoke(UdpSendSuccessArgs e)
			{
				try
				{
					check.checkSendSuccess(e);
				}
				catch (Exception ex)
				{
					// If starting the receive throws, the timer is stopped and the failure is
					// counted for this socket.
					if (((TimeoutTimer)e.getState()).stop() && check.shouldRaise(false, false))
					{
						check.raiseFailure(ex);
					}
				}
			}
		});

		socket.sendAsync(sendArgs);
	}

	/// public methods

	public void check() throws Exception
	{
		// Binds a socket per local address and records them all before any request leaves. Then,
		// for each socket, it starts a timeout timer and sends either a binding or an allocate
		// request.
		try
		{
			String[] localAddresses = LocalNetwork.getIPAddresses(_checkArgs.getIpv6());

			// No local addresses sends control to the outer catch, which raises a failure at once.
			if (ArrayExtensions.getLength(localAddresses) == 0)
			{
				throw new Exception("Could not retrieve local device IP addresses.");
			}

			ArrayList<UdpSocket> sockets = new ArrayList<UdpSocket>();
			for (String localAddress : localAddresses)
			{
				// Addresses where no port can be bound are skipped.
				UdpSocket socket = this.getSocket(localAddress);
				if (socket != null)
				{
					sockets.add(socket);
				}
			}

			if (ArrayListExtensions.getCount(sockets) == 0)
			{
				throw new Exception("Could not bind any local sockets.");
			}

			// The count is set before any request is sent, so early responses decrement from the
			// full number of sockets.
			_checkCount = ArrayListExtensions.getCount(sockets);
			synchronized(_checkCountLock)
			{
				_sockets.addAll(sockets);
			}

			final ServerCheck check = this;
			for (UdpSocket socket : sockets)
			{
				TimeoutTimer timeoutTimer = new TimeoutTimer(new SingleAction<Object>()
				{
					public void invoke(Object state)
					{
						try
						{
							check.checkTimeoutCallback(state);
						}
						catch (Exception e)
						{
						}
					}
				}, socket);
				// The timer starts before sending, so the timeout covers the send, the receive and
				// any 401 or 437 retry.
				timeoutTimer.start(_checkArgs.getTimeout());

				Log.debugFormat
				(
					"Sending request to {0}:{1} from {2}:{3}...",
					new String[]
					{
						_checkArgs.getServerIPAddress(),
						IntegerExtensions.toString(Integer.valueOf(_checkArgs.getServerPort())),
						socket.getLocalIPAddress(),
						IntegerExtensions.toString(Integer.valueOf(socket.getLocalPort()))
					}
				);

				try
				{
					// Without both a username and a password, a plain binding request is sent;
					// otherwise an allocate request is sent with the configured realm and no
					// nonce.
					if (_checkArgs.getRelayUsername() == null || _checkArgs.getRelayPassword() == null)
					{
						STUNBindingRequest message = new STUNBindingRequest();
						UdpSendArgs sendArgs = new UdpSendArgs(message.getBytes(), _checkArgs.getServerIPAddress(), _checkArgs.getServerPort(), timeoutTimer);
						sendArgs.setOnFailure(new SingleAction<UdpSendFailureArgs>()
						{
							public void invoke(UdpSendFailureArgs e)
							{
								try
								{
									check.checkSendFailure(e);
								}
								catch (Exception ex)
								{
								}
							}
						});
						sendArgs.setOnSuccess(new SingleAction<UdpSendSuccessArgs>()
						{
							public void invoke(UdpSendSuccessArgs e)
							{
								try
								{
									check.checkSendSuccess(e);
								}
								catch (Exception ex)
								{
								}
							}
						});
						socket.sendAsync(sendArgs);
					}
					else
					{
						sendAllocateRequest(socket, null, _checkArgs.getRelayRealm(), timeoutTimer);
					}
				}
				catch (Exception ex)
				{
					// A send error on one socket counts as that socket's failure, and the loop
					// goes on to the remaining sockets.
					if (timeoutTimer.stop() && shouldRaise(false, false))
					{
						raiseFailure(ex);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Passing dontWaitForOtherSockets as true raises errors such as no local addresses or
			// no bindable socket at once, without waiting on the pending count.
			if (shouldRaise(false, true))
			{
				raiseFailure(ex);
			}
		}
	}
}
