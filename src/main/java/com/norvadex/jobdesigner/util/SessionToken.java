package com.norvadex.jobdesigner.util;

/**
 * Holds the session token that is sent with a message and updated from its reply.
 */
public class SessionToken {

	private String _token = null;

	public SessionToken(String token) {
		_token = token;
	}

	public String getToken() {
		return _token;
	}

	public void setToken(String token) {
		_token = token;
	}
}
