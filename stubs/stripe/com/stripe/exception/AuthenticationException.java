/*
 * Stand-in for the Stripe payment SDK (a billing service that is not rebuilt here): only the
 * members that EditBillingInfoFragment calls. See README.md, "Stand-ins".
 */
package com.stripe.exception;

public class AuthenticationException extends Exception {

	public AuthenticationException(String message) {
		super(message);
	}
}
