package com.selsalor.galterel.control.events;

import com.selsalor.galterel.control.domain.LoginResult;

/**
 * Event posted if the result of the login try was received.
 */
public class LoginResultEvent {

	/**
	 * Does not extend BaseEvent; any failure is carried in the result itself.
	 */
	private final LoginResult result;

	/**
	 * Default constructor.
	 * 
	 * @param result The result of the login try.
	 */
	public LoginResultEvent(LoginResult result) {
		this.result = result;
	}

	/**
	 * Returns the login result.
	 * 
	 * @return The result of the login try.
	 */
	public LoginResult getResult() {
		return result;
	}

}
