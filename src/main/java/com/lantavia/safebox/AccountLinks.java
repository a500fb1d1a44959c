package com.lantavia.safebox;

/**
 * Addresses that the account server hands back to the app.
 */
public final class AccountLinks {

	/** Where the account server redirects after a sign-in or a new account. */
	public static final String redirectUri = "safeboxlogin://redirect";
}
