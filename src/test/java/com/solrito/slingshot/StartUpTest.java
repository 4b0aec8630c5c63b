/*
 * Launches the app through Start and checks its first screen: the session fragment shown and the
 * login fragment hidden, with the join, create and log-in buttons visible and the account button
 * gone.
 */
package com.solrito.slingshot;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(Start.Host.class)
public class StartUpTest {

	@Test
	public void launchShowsTheSessionScreenWithJoinCreateAndLogin() throws Exception {
		// launch() clears the app's singletons first and idles the main looper for about 500 ms
		// afterwards, so the fragments have settled before these checks.
		MainActivity activity = Start.launch().get();

		assertEquals("session", activity.npknfm.currentFragmentKey);
		assertTrue(activity.npknfm.getFragment("session").isVisible());
		assertTrue(!activity.npknfm.getFragment("login").isVisible());
		View session = activity.npknfm.getFragment("session").getView();
		assertEquals(View.VISIBLE, session.findViewById(R.id.btn_join_session).getVisibility());
		assertEquals(View.VISIBLE, session.findViewById(R.id.btn_create_session).getVisibility());
		assertEquals(View.VISIBLE, session.findViewById(R.id.LoginActionButton).getVisibility());
		assertEquals(View.GONE, session.findViewById(R.id.AccountActionButton).getVisibility());
	}
}
