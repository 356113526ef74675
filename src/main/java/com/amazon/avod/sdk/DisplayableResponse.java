package com.amazon.avod.sdk;

import com.amazon.avod.sdk.internal.ArgUtils;

/**
 *  Parent class of responses from the SDK with information that can be displayed to the user.
 */
public abstract class DisplayableResponse {
	private final String mTitle;
	private final String mMessage;

	/**
	 * Package-private, so only classes in this package can subclass it.
	 */
	DisplayableResponse(final String title, final String message) {
		mTitle = ArgUtils.verifyNotNull(title, "title");
		mMessage = ArgUtils.verifyNotNull(message, "message");
	}

	/** @return The title to display. */
	public String getTitle() {
		return mTitle;
	}

	/** @return The message describing the state of the request */
	public String getMessage() {
		return mMessage;
	}

	@Override
	@SuppressWarnings("boxing")
	public String toString() {
		// Uses the runtime class's simple name, so each subclass prints under its own name.
		return String.format("%s{title=%s, message=%s}", this.getClass().getSimpleName(), mTitle, mMessage);
	}
}
