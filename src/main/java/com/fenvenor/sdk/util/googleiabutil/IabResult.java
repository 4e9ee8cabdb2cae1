package com.fenvenor.sdk.util.googleiabutil;

/**
 * The outcome of a billing call: the billing response code (0 is success, the helper's own codes
 * are negative) and a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The code is added to the message: ("Success", 0) gives "Success (response: 0)".
		mMessage = message + " (response: " + response + ")";
	}

	public boolean isSuccess() {
		// Only code 0 counts as success; every other code, negative or positive, is a failure.
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
