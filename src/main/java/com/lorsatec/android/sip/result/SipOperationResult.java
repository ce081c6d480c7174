/*
 * Holds the outcome of a SIP operation: whether it succeeded, its error code and sub-code, a
 * prompt text, a retry flag and a state number. All values are set once in the constructor and
 * only read afterwards.
 */
package com.lorsatec.android.sip.result;

public class SipOperationResult {
	private boolean asyncCaller = false;
	private boolean success = false;
	private int errorCode = 0;
	private int errorSubCode = 0;
	private String errorPrompt = null;
	private boolean needsRetry = false;
	/**
	 * The only constructor always overwrites this default.
	 */
	private int state = 4;

	/**
	 * The arguments map in order to the fields asyncCaller, success, state, errorCode,
	 * errorSubCode, errorPrompt and needsRetry.
	 */
	public SipOperationResult(boolean isAsyncCaller, boolean isSuccess, int state, int errcode, int errsubcode, String promt,
			boolean repeat) {
		this.state = state;
		asyncCaller = isAsyncCaller;
		success = isSuccess;
		errorCode = errcode;
		errorSubCode = errsubcode;
		errorPrompt = promt;
		needsRetry = repeat;
	}

	public final boolean isSuccess() {
		return success;
	}

	public final int getErrorCode() {
		return errorCode;
	}

	public final int getErrorSubCode() {
		return errorSubCode;
	}

	public final int getState() {
		return state;
	}

	@Override
	public String toString() {
		return new StringBuffer().append(" m_asyncCaller:").append(asyncCaller).append(" m_success:").append(success)
				.append(" m_errorCode:").append(errorCode).append(" m_errorSubCode:").append(errorSubCode).append(" m_errorPrompt:")
				.append(errorPrompt).toString();
	}
}
