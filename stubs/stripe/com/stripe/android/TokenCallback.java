/*
 * Stand-in for the Stripe payment SDK (a billing service that is not rebuilt here): only the
 * members that EditBillingInfoFragment calls. See README.md, "Stand-ins".
 */
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {

	void onSuccess(Token token);

	void onError(Exception error);
}
