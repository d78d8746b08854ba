/*
 * Holds the inputs for one SDK flow as an immutable snapshot: old, new and current pin, activation
 * code, user id, display data and two mode flags. A single process-wide Holder keeps the current
 * snapshot. Each private setter returns a copy with one field changed. Holder's synchronized
 * setters swap in that copy and return the Holder, so calls can be chained. getData reads the
 * volatile reference without locking, so a reader always gets a whole snapshot. A chain of setters
 * is not atomic as a group, because each call locks on its own.
 */
package com.selrira.SelriraPlugin;

public final class SelriraData {

	public final String oldPin, newPin, pin, userId, activationCode, displayData;
	public final boolean shouldOnlyCheckAuthState;
	public final boolean doPinChange;

	/**
	 * The parameter order puts activationCode before userId, unlike the field declaration, so
	 * every copy method must pass its arguments in this order.
	 */
	private SelriraData(final String oldPin,
			final String newPin,
			final String pin,
			final String activationCode,
			final String userId,
			final String displayData,
			final boolean shouldOnlyCheckAuthState,
			final boolean isPinChange) {
		this.oldPin = oldPin;
		this.newPin = newPin;
		this.pin = pin;
		this.activationCode = activationCode;
		this.userId = userId;
		this.displayData = displayData;
		this.shouldOnlyCheckAuthState = shouldOnlyCheckAuthState;
		this.doPinChange = isPinChange;
	}

	/**
	 * Until a setter runs, all strings are null and both flags are false.
	 */
	private static SelriraData getDefault() {
		return new SelriraData(null, null, null, null, null, null, false, false);
	}

	/**
	 * Returns a new instance and leaves the receiver unchanged, as every copy method here does.
	 */
	private SelriraData setOldPin(final String oldPin) {
		return new SelriraData(oldPin, newPin, pin, activationCode, userId, displayData, shouldOnlyCheckAuthState, doPinChange);
	}

	private SelriraData setNewPin(final String newPin) {
		return new SelriraData(oldPin, newPin, pin, activationCode, userId, displayData, shouldOnlyCheckAuthState, doPinChange);
	}

	private SelriraData setPin(final String pin) {
		return new SelriraData(oldPin, newPin, pin, activationCode, userId, displayData, shouldOnlyCheckAuthState, doPinChange);
	}

	private SelriraData setActivationCode(final String activationCode) {
		return new SelriraData(oldPin, newPin, pin, activationCode, userId, displayData, shouldOnlyCheckAuthState, doPinChange);
	}

	private SelriraData setUserId(final String userId) {
		return new SelriraData(oldPin, newPin, pin, activationCode, userId, displayData, shouldOnlyCheckAuthState, doPinChange);
	}

	private SelriraData setDisplayData(final String displayData) {
		return new SelriraData(oldPin, newPin, pin, activationCode, userId, displayData, shouldOnlyCheckAuthState, doPinChange);
	}

	private SelriraData setShouldOnlyCheckAuthState(final boolean shouldOnlyCheckAuthState) {
		return new SelriraData(oldPin, newPin, pin, activationCode, userId, displayData, shouldOnlyCheckAuthState, doPinChange);
	}

	/**
	 * The parameter is stored into the doPinChange field.
	 */
	private SelriraData setDoPinChange(final boolean isPinChange) {
		return new SelriraData(oldPin, newPin, pin, activationCode, userId, displayData, shouldOnlyCheckAuthState, isPinChange);
	}


	public static final class Holder {
		/**
		 * Volatile, so a thread calling getData sees the latest swapped snapshot without taking
		 * the lock.
		 */
		private volatile SelriraData data = getDefault();

		private Holder() {

		}

		/**
		 * The instance is created when HolderInstance is first loaded, which the JVM does once and
		 * thread-safely on the first call.
		 */
		public static Holder getInstance() {
			return HolderInstance.holder;
		}

		public SelriraData getData() {
			return data;
		}

		/**
		 * Synchronized so two concurrent setters cannot both copy the same old snapshot and lose
		 * one of the changes.
		 */
		public synchronized Holder setOldPin(final String oldPin) {
			data = data.setOldPin(oldPin);
			return this;
		}

		public synchronized Holder setNewPin(final String newPin) {
			data = data.setNewPin(newPin);
			return this;
		}

		public synchronized Holder setPin(final String pin) {
			data = data.setPin(pin);
			return this;
		}

		public synchronized Holder setActivationCode(final String activationCode) {
			data = data.setActivationCode(activationCode);
			return this;
		}

		public synchronized Holder setUserId(final String userId) {
			data = data.setUserId(userId);
			return this;
		}

		public synchronized Holder setDisplayData(final String displayData) {
			data = data.setDisplayData(displayData);
			return this;
		}

		public synchronized Holder setShouldOnlyCheckAuthState(final boolean shouldOnlyCheckAuthState) {
			data = data.setShouldOnlyCheckAuthState(shouldOnlyCheckAuthState);
			return this;
		}

		public synchronized Holder setDoPinChange(final boolean isPinChange) {
			data = data.setDoPinChange(isPinChange);
			return this;
		}

		private final static class HolderInstance {
			private static final Holder holder = new Holder();
		}
	}
}
