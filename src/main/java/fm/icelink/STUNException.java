/*
 * Maps STUN error-response codes to typed exceptions through one static registry shared by all
 * threads. The static block registers a creation delegate per code, keyed by exception class name.
 * createException scans the registry for a matching code and runs that delegate on the response.
 * getCode goes the other way, resolving a class to its code and walking up its superclasses when
 * the class itself has no entry. Some factories check the response for attributes they require and
 * return a STUNInvalidErrorCodeException or STUNInvalidMessageIntegrityException when those are
 * absent.
 */
package fm.icelink;

/**
 * Represents an STUN exception.
 */
public class STUNException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by Class.getName of the exception type, so registering the same class a second time
	 * replaces its earlier code and delegate.
	 */
	private static java.util.HashMap<String, STUNExceptionRegistration> _registeredExceptions = new java.util.HashMap<String, STUNExceptionRegistration>();
	/**
	 * Guards every read and write of the registry, including the full scan in createException, so
	 * registrations and lookups cannot interleave.
	 */
	private static Object _registeredExceptionsLock = new Object();

	/**
	 * Registers fifteen codes when the class loads. Each delegate wraps its factory in a
	 * try/catch, so a factory that throws, for example while reading attributes off the response,
	 * makes invoke return null rather than propagate the exception.
	 */
	static
	{
		registerException(STUNTryAlternateException.class, 300, new STUNExceptionCreationDelegate()
		{
			public STUNException invoke(STUNExceptionCreationArgs e)
			{
				STUNException ex = null;

				try
				{
					ex = STUNException.createSTUNTryAlternateException(e);
				}
				catch (Exception exception) { }

				// Still null here if the factory threw, which createException passes straight back
				// to its caller.
				return ex;
			}
		});

		registerException(STUNBadRequestException.class, 400, new STUNExceptionCreationDelegate()
		{
			public STUNException invoke(STUNExceptionCreationArgs e)
			{
				STUNException ex = null;

				try
				{
					ex = STUNException.createSTUNBadRequestException(e);
				}
				catch (Exception exception) { }

				return ex;
			}
		});

		registerException(STUNUnauthorizedException.class, 401, new STUNExceptionCreationDelegate()
		{
			public STUNException invoke(STUNExceptionCreationArgs e)
			{
				STUNException ex = null;

				try
				{
					ex = STUNException.createSTUNUnauthorizedException(e);
				}
				catch (Exception exception) { }

				return ex;
			}
		});

		registerException(STUNUnknownAttributeException.class, 420, new STUNExceptionCreationDelegate()
		{
			public STUNException invoke(STUNExceptionCreationArgs e)
			{
				STUNException ex = null;

				try
				{
					ex = STUNException.createSTUNUnknownAttributeException(e);
				}
				catch (Exception exception) { }

				return ex;
			}
		});

		registerException(STUNStaleNonceException.class, 438, new STUNExceptionCreationDelegate()
		{
			public STUNException invoke(STUNExceptionCreationArgs e)
			{
				STUNException ex = null;

				try
				{
					ex = STUNException.createSTUNStaleNonceException(e);
				}
				catch (Exception exception) { }

				return ex;
			}
		});

		registerException(STUNServerErrorException.class, 500, new STUNExceptionCreationDelegate()
		{
			public STUNException invoke(STUNExceptionCreationArgs e)
			{
				STUNException ex = null;

				try
				{
					ex = STUNException.createSTUNServerErrorException(e);
				}
				catch (Exception exception) { }

				return ex;
			}
		});

		registerException(STUNRoleConflictException.class, 487, new STUNExceptionCreationDelegate()
		{
			public STUNException invoke(STUNExceptionCreationArgs e)
			{
				STUNException ex = null;

				try
				{
					ex = STUNException.createSTUNRoleConflictException(e);
				}
				catch (Exception exception) { }

				return ex;
			}
		});

		registerException(STUNForbiddenException.class, 403, new STUNExceptionCreationDelegate()
		{
			public STUNException invoke(STUNExceptionCreationArgs e)
			{
				STUNException ex = null;

				try
				{
					ex = STUNException.createSTUNForbiddenException(e);
				}
				catch (Exception exception) { }

				return ex;
			}
		});

		registerException(STUNAllocationMismatchException.class, 437, new STUNExceptionCreationDelegate()
		{
			public STUNException invoke(STUNExceptionCreationArgs e)
			{
				STUNException ex = null;

				try
				{
					ex = STUNException.createSTUNAllocationMismatchException(e);
				}
				catch (Exception exception) { }

				return ex;
			}
		});

		registerException(STUNWrongCredentialsException.class, 441, new STUNExceptionCreationDelegate()
		{
			public STUNException invoke(STUNExceptionCreationArgs e)
			{
				STUNException ex = null;

				try
				{
					ex = STUNException.createSTUNWrongCredentialsException(e);
				}
				catch (Exception exception) { }

				return ex;
			}
		});

		registerException(STUNUnsupportedTransportProtocolException.class, 442, new STUNExceptionCreationDelegate()
		{
			public STUNException invoke(STUNExceptionCreationArgs e)
			{
				STUNException ex = null;

				try
				{
					ex = STUNException.createSTUNUnsupportedTransportProtocolException(e);
				}
				catch (Exception exception) { }

				return ex;
			}
		});

		registerException(STUNConnectionAlreadyExistsException.class, 446, new STUNExceptionCreationDelegate()
		{
			public STUNException invoke(STUNExceptionCreationArgs e)
			{
				STUNException ex = null;

				try
				{
					ex = STUNException.createSTUNConnectionAlreadyExistsException(e);
				}
				catch (Exception exception) { }

				return ex;
			}
		});

		registerException(STUNConnectionTimeoutOrFailureException.class, 447, new STUNExceptionCreationDelegate()
		{
			public STUNException invoke(STUNExceptionCreationArgs e)
			{
				STUNException ex = null;

				try
				{
					ex = STUNException.createSTUNConnectionTimeoutOrFailureException(e);
				}
				catch (Exception exception) { }

				return ex;
			}
		});

		registerException(STUNAllocationQuotaReachedException.class, 486, new STUNExceptionCreationDelegate()
		{
			public STUNException invoke(STUNExceptionCreationArgs e)
			{
				STUNException ex = null;

				try
				{
					ex = STUNException.createSTUNAllocationQuotaReachedException(e);
				}
				catch (Exception exception) { }

				return ex;
			}
		});

		registerException(STUNInsufficientCapacityException.class, 508, new STUNExceptionCreationDelegate()
		{
			public STUNException invoke(STUNExceptionCreationArgs e)
			{
				STUNException ex = null;

				try
				{
					ex = STUNException.createSTUNInsufficientCapacityException(e);
				}
				catch (Exception exception) { }

				return ex;
			}
		});
	}

	/**
	 * Returns the exception built by the delegate registered for errorCode. It returns null when
	 * no registration has that code (for example 404) or when the delegate itself returns null.
	 * The scan is linear over all entries and stops at the first code match, and the delegate runs
	 * while the lock is still held.
	 */
	public static STUNException createException(int errorCode, STUNMessage response)
	{
		synchronized (STUNException._registeredExceptionsLock)
		{
			for (String key : fm.HashMapExtensions.getKeys(STUNException._registeredExceptions))
			{
				STUNExceptionRegistration registration = fm.HashMapExtensions.getItem(STUNException._registeredExceptions).get(key);
				if (registration.getCode() == errorCode)
				{
					// Wraps the response so the factory can read attributes such as NONCE, REALM
					// or ALTERNATE-SERVER from it.
					return registration.getCreationDelegate().invoke(new STUNExceptionCreationArgs(response));
				}
			}
			return null;
		}
	}

	/**
	 * Factories of this kind return an exception with a fixed message and ignore args. Only the
	 * 300, 401, 420, 438 and 487 factories read the response.
	 */
	private static STUNException createSTUNAllocationMismatchException(STUNExceptionCreationArgs args)
	{
		return new STUNAllocationMismatchException("Server responded with 437 Allocation Mismatch.");
	}

	private static STUNException createSTUNAllocationQuotaReachedException(STUNExceptionCreationArgs args)
	{
		return new STUNAllocationQuotaReachedException("Server responded with 486 Allocation Quota Reached.");
	}

	private static STUNException createSTUNBadRequestException(STUNExceptionCreationArgs args)
	{
		return new STUNBadRequestException("Server responded with 400 Bad Request.");
	}

	private static STUNException createSTUNConnectionAlreadyExistsException(STUNExceptionCreationArgs args)
	{
		return new STUNConnectionAlreadyExistsException("Server responded with 446 Connection Already Exists.");
	}

	private static STUNException createSTUNConnectionTimeoutOrFailureException(STUNExceptionCreationArgs args)
	{
		return new STUNConnectionTimeoutOrFailureException("Server responded with 447 Connection Timeout or Failure.");
	}

	private static STUNException createSTUNForbiddenException(STUNExceptionCreationArgs args)
	{
		return new STUNForbiddenException("Server responded with 403 Forbidden.");
	}

	private static STUNException createSTUNInsufficientCapacityException(STUNExceptionCreationArgs args)
	{
		return new STUNInsufficientCapacityException("Server responded with 508 Insufficient Capacity.");
	}

	private static STUNException createSTUNRoleConflictException(STUNExceptionCreationArgs args)
	{
		// Neither ICE-CONTROLLED nor ICE-CONTROLLING is checked for null here, so either may reach
		// the exception as null.
		STUNIceControlledAttribute iceControlled = args.getResponse().getIceControlled();
		return new STUNRoleConflictException("Server responded with 487 Role Conflict.", iceControlled, args.getResponse().getIceControlling());
	}

	private static STUNException createSTUNServerErrorException(STUNExceptionCreationArgs args)
	{
		return new STUNServerErrorException("Server responded with 500 Server Error.");
	}

	private static STUNException createSTUNStaleNonceException(STUNExceptionCreationArgs args)
	{
		STUNNonceAttribute nonce = args.getResponse().getNonce();
		STUNRealmAttribute realm = args.getResponse().getRealm();

		// A 438 without NONCE becomes an invalid-error-code exception rather than a stale-nonce
		// one. REALM is not checked and may be passed on as null.
		if (nonce == null)
		{
			return new STUNInvalidErrorCodeException("Server responded with 438 Stale Nonce, but NONCE is missing.");
		}
		else
		{
			return new STUNStaleNonceException("Server responded with 438 Stale Nonce.", nonce, realm);
		}
	}

	private static STUNException createSTUNTryAlternateException(STUNExceptionCreationArgs args)
	{
		// Only the presence of MESSAGE-INTEGRITY is tested here. This method does not recompute or
		// compare its HMAC.
		if (args.getResponse().getMessageIntegrity() == null)
		{
			return new STUNInvalidMessageIntegrityException("Server responded with 300 Try Alternate, but MESSAGE-INTEGRITY check failed.");
		}
		else
		{
			STUNAlternateServerAttribute alternateServer = args.getResponse().getAlternateServer();
			// ALTERNATE-SERVER is required for a 300. Without it the response is reported as an
			// invalid error code.
			if (alternateServer == null)
			{
				return new STUNInvalidErrorCodeException("Server responded with 300 Try Alternate, but ALTERNATE-SERVER is missing.");
			}
			else
			{
				return new STUNTryAlternateException("Server responded with 300 Try Alternate.", alternateServer);
			}
		}
	}

	private static STUNException createSTUNUnauthorizedException(STUNExceptionCreationArgs args)
	{
		// Unlike the 438 path, a 401 with no NONCE or REALM still yields a
		// STUNUnauthorizedException, carrying nulls for the missing attributes.
		STUNNonceAttribute nonce = args.getResponse().getNonce();
		return new STUNUnauthorizedException("Server responded with 401 Unauthorized.", nonce, args.getResponse().getRealm());
	}

	private static STUNException createSTUNUnknownAttributeException(STUNExceptionCreationArgs args)
	{
		STUNUnknownAttributesAttribute unknownAttributes = args.getResponse().getUnknownAttributes();
		// UNKNOWN-ATTRIBUTES is required for a 420. Without it the response is reported as an
		// invalid error code.
		if (unknownAttributes == null)
		{
			return new STUNInvalidErrorCodeException("Server responded with 420 Unknown Attribute, but UNKNOWN-ATTRIBUTES is missing.");
		}
		else
		{
			return new STUNUnknownAttributeException("Server responded with 420 Unknown Attribute.", unknownAttributes);
		}
	}

	private static STUNException createSTUNUnsupportedTransportProtocolException(STUNExceptionCreationArgs args)
	{
		return new STUNUnsupportedTransportProtocolException("Server responded with 442 Unsupported Transport Protocol.");
	}

	private static STUNException createSTUNWrongCredentialsException(STUNExceptionCreationArgs args)
	{
		return new STUNWrongCredentialsException("Server responded with 441 Wrong Credentials.");
	}

	/**
	 * Resolves a class to its registered code, falling back to the nearest registered superclass.
	 * For example, an unregistered class extending STUNForbiddenException gets 403 while that
	 * registration stands. Returns 0 once the chain runs past Object with no match.
	 */
	public static int getCode(java.lang.Class exceptionType)
	{
		synchronized (STUNException._registeredExceptionsLock)
		{
			STUNExceptionRegistration registration = null;
			// tryGetValue hands back the found registration through the holder, which is read back
			// on the next line and used only when result is true.
			fm.Holder<STUNExceptionRegistration> registrationH = new fm.Holder<STUNExceptionRegistration>(registration);
			boolean result = fm.HashMapExtensions.tryGetValue(STUNException._registeredExceptions, exceptionType.getName(), registrationH);
			registration = registrationH.getValue();

			if (result)
			{
				return registration.getCode();
			}
		}

		// The superclass walk runs after the lock is released. Each recursive call takes the lock
		// again for its own single lookup.
		java.lang.Class baseExceptionType = exceptionType.getSuperclass();

		if (baseExceptionType != null)
		{
			return getCode(baseExceptionType);
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Package-private. Re-registering a class overwrites its earlier entry, and nothing stops two
	 * classes from sharing one code.
	 */
	static void registerException(java.lang.Class exceptionType, int errorCode, STUNExceptionCreationDelegate creationDelegate)
	{
		synchronized (STUNException._registeredExceptionsLock)
		{
			fm.HashMapExtensions.getItem(STUNException._registeredExceptions).put(exceptionType.getName(), new STUNExceptionRegistration(errorCode, creationDelegate));
		}
	}

	public STUNException(String message)
	{
		super(message);
	}

	/**
	 * Removes the entry by class name. Afterwards getCode for that class falls back to its
	 * superclasses, and createException no longer matches the removed entry's code.
	 */
	static boolean unregisterException(java.lang.Class exceptionType)
	{
		synchronized (STUNException._registeredExceptionsLock)
		{
			return fm.HashMapExtensions.remove(STUNException._registeredExceptions, exceptionType.getName());
		}
	}
}
