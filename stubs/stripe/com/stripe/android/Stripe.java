/*
 * Stand-in for the Stripe payment SDK (a billing service that is not rebuilt here): only the
 * members that EditBillingInfoFragment calls. It answers unpaid: every card is declined unless a
 * test has called setApproveCardsForTests(true). See README.md, "Stand-ins".
 */
package com.stripe.android;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import java.util.UUID;

public class Stripe {

	private static boolean approveCards = false;

	public static void setApproveCardsForTests(boolean approve) {
		approveCards = approve;
	}

	public Stripe(String publishableKey) throws AuthenticationException {
		if (publishableKey == null || publishableKey.length() == 0) {
			throw new AuthenticationException("No publishable key");
		}
	}

	public void createToken(Card card, TokenCallback callback) {
		if (!approveCards) {
			callback.onError(new Exception("Your card was declined."));
		} else if (!card.validateCard()) {
			callback.onError(new Exception("Your card's details are invalid."));
		} else {
			callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", ""), card));
		}
	}
}
