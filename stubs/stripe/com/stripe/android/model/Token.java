/*
 * Stand-in for the Stripe payment SDK (a billing service that is not rebuilt here): only the
 * members that EditBillingInfoFragment calls. See README.md, "Stand-ins".
 */
package com.stripe.android.model;

public class Token {

	private final String id;
	private final Card card;

	public Token(String id, Card card) {
		this.id = id;
		this.card = card;
	}

	public String getId() {
		return id;
	}

	public Card getCard() {
		return card;
	}
}
