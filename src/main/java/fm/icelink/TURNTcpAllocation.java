/*
 * Runs a TURN allocation whose listening endpoint is either a real TcpSocket or a
 * VirtualTcpSocket, and it uses the real one whenever it is set. startAccepting begins a loop:
 * accept posts an async accept, and the completion callback calls doAccept again while the
 * allocation is neither closed nor expired. Each successful accept is passed to the onAccept
 * action, along with both the real and the virtual accepted sockets. The constructor builds the
 * three callbacks once, and they are reused for every accept.
 */
package fm.icelink;

import fm.Log;
import fm.SingleAction;
import fm.TcpAcceptArgs;
import fm.TcpAcceptCompleteArgs;
import fm.TcpAcceptFailureArgs;
import fm.TcpAcceptSuccessArgs;
import fm.TcpConnectArgs;
import fm.TcpSocket;

class TURNTcpAllocation extends TURNAllocation
{
	private TcpSocket _socket;

	private VirtualTcpSocket _virtualSocket;

	/**
	 * Set once and never cleared, so the accept loop can be started only once per allocation.
	 */
	private boolean _accepting = false;

	private Object _acceptingLock = new Object();

	/**
	 * Created on the first accept and reused afterwards, so every accept reports through the same
	 * three callbacks.
	 */
	private TcpAcceptArgs _acceptArgs = null;

	private SingleAction<TURNSocketAcceptedArgs> _onAccept;

	private SingleAction<TcpAcceptSuccessArgs> _acceptSuccessEvent;

	private SingleAction<TcpAcceptFailureArgs> _acceptFailureEvent;

	private SingleAction<TcpAcceptCompleteArgs> _acceptCompleteEvent;

	private void accept()
	{
		try
		{
			// ensure we have an accept args
			if (_acceptArgs == null)
			{
				TcpAcceptArgs args = new TcpAcceptArgs(null);
				args.setOnSuccess(_acceptSuccessEvent);
				args.setOnFailure(_acceptFailureEvent);
				args.setOnComplete(_acceptCompleteEvent);
				_acceptArgs = args;
			}

			// The constructor ensures at least one socket is non-null; if both are given, the real
			// socket is used.
			if (getSocket() != null)
			{
				// accept asynchronously
				getSocket().acceptAsync(_acceptArgs);
			}
			else
			{
				// accept asynchronously
				getVirtualSocket().acceptAsync(_acceptArgs);
			}
		}
		catch (Exception exception)
		{
			if (Log.getIsDebugEnabled())
				Log.debug(fm.StringExtensions.format("Could not accept on allocation socket. {0}", exception.getMessage()));

			// Closing makes getIsClosed report true, so doAccept stops issuing further accepts.
			if (getSocket() != null)
			{
				// something bad happened! close the socket
				getSocket().close();
			}
			else
			{
				// something bad happened! close the socket
				getVirtualSocket().close();
			}
		}
	}

	private void acceptComplete(TcpAcceptCompleteArgs e)
	{
		// Issuing the next accept here, after each accept completes, is what keeps the allocation
		// listening until it closes or expires.
		if (getIsClosed() == false && super.getIsExpired() == false)
		{
			doAccept();
		}
	}

	private void acceptFailure(TcpAcceptFailureArgs e)
	{
	}

	private void acceptSuccess(final TcpAcceptSuccessArgs e) throws Exception
	{
		try
		{
			// Exceptions from the onAccept handler are swallowed here, so they never propagate
			// into the socket's callback.
			_onAccept.invoke(new TURNSocketAcceptedArgs(this, e.getAcceptSocket(), TcpAcceptSuccessArgsExtensions.getVirtualAcceptSocket(e)));
		}
		catch (java.lang.Exception exception)
		{
		}
	}

	@Override
	public void close()
	{
		try
		{
			if (getSocket() != null)
			{
				getSocket().close();
			}
			else
			{
				getVirtualSocket().close();
			}
		}
		catch (java.lang.Exception exception)
		{
		}
	}

	public void connect(TcpConnectArgs connectArgs)
	{
		 getSocket().connectAsync(connectArgs);
	}

	private void doAccept()
	{
		if (getIsClosed() == false)
		{
			accept();
		}
	}

	public boolean getIsClosed()
	{
		// True if the socket in use reports closed; with both sockets null it would be false.
		return (getSocket() != null && getSocket().getIsClosed()) || (getVirtualSocket() != null && getVirtualSocket().getIsClosed());
	}

	@Override
	public String getLocalIPAddress()
	{
		return getSocket() != null ? getSocket().getLocalIPAddress() : getVirtualSocket().getLocalIPAddress();
	}

	@Override
	public int getLocalPort()
	{
		return getSocket() != null ? getSocket().getLocalPort() : getVirtualSocket().getLocalPort();
	}

	public TcpSocket getSocket()
	{
		return _socket;
	}

	public VirtualTcpSocket getVirtualSocket()
	{
		return _virtualSocket;
	}

	private void setSocket(TcpSocket value)
	{
		_socket = value;
	}

	private void setVirtualSocket(VirtualTcpSocket value)
	{
		_virtualSocket = value;
	}

	public void startAccepting()
	{
		// ensure only a single accept action is running at a time
		synchronized (_acceptingLock)
		{
			// A second or later call returns at once, so only one accept is ever outstanding.
			if (_accepting)
			{
				return;
			}

			_accepting = true;
	    }

		// perform an async socket accept
		doAccept();
	}

	public TURNTcpAllocation(byte[] transactionId, TcpSocket socket, VirtualTcpSocket virtualSocket, TransportAddress clientAddress, String username, String realm, int lifetime, SingleAction<TURNSocketAcceptedArgs> onAccept, SingleAction<TransportAddress> onExpires) throws Exception
	{
		super(transactionId, null, clientAddress, username, realm, lifetime, onExpires);

		// check socket
		if (socket == null && virtualSocket == null)
		{
			// Only one of the two sockets is required; the other may be null.
			throw new Exception("socket cannot be null");
		}

		// check onAccept
		if (onAccept == null)
		{
			throw new Exception("onAccept cannot be null");
		}

		setSocket(socket);
		setVirtualSocket(virtualSocket);
		_onAccept = onAccept;

		// Captured so the anonymous callbacks below can call the private handlers.
		final TURNTcpAllocation allocation = this;
		// Each callback wraps its handler in a try/catch that swallows exceptions, so the socket's
		// callback never sees them.
		_acceptSuccessEvent = new SingleAction<TcpAcceptSuccessArgs>()
		{
			@Override
			public void invoke(TcpAcceptSuccessArgs e)
			{
				try
				{
					allocation.acceptSuccess(e);
				}
				catch (Exception exception)
				{
				}
			}
		};
		_acceptFailureEvent = new SingleAction<TcpAcceptFailureArgs>()
		{
			@Override
			public void invoke(TcpAcceptFailureArgs e)
			{
				try
				{
					allocation.acceptFailure(e);
				}
				catch (Exception exception)
				{
				}
			}
		};
		_acceptCompleteEvent = new SingleAction<TcpAcceptCompleteArgs>()
		{
			@Override
			public void invoke(TcpAcceptCompleteArgs e)
			{
				try
				{
					allocation.acceptComplete(e);
				}
				catch (Exception exception)
				{
				}
			}
		};
	}
}
