/*
 * Drives the account, edit-account, avatar, billing and subscription screens of a launched
 * MainActivity through taps. The results are checked both in the app state and in the Backend's
 * stored data. Every test adds a user to Backend, logs in with the shared loggedIn helper, and
 * then moves between screens with show, which asserts the fragment key reached. Start.idle is
 * called after each action that goes to the server, before any result is asserted. The @After hook
 * sets Stripe card approval back to false, so each test begins with cards being declined.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrito.slingshot.customviews.SSSubscriptionPlanCell;
import com.stripe.android.Stripe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Backend;

import static com.solrito.slingshot.AccountsTest.clickDialogButton;
import static com.solrito.slingshot.AccountsTest.lastDialogMessage;
import static com.solrito.slingshot.AccountsTest.loggedIn;
import static com.solrito.slingshot.AccountsTest.show;
import static com.solrito.slingshot.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs under the Start.Host runner, which AccountsTest uses as well.
 */
@RunWith(Start.Host.class)
public class AccountScreensTest {

	/**
	 * Runs even when a test fails, so an approval set in one test cannot carry over to the next.
	 */
	@After
	public void declineCards() {
		Stripe.setApproveCardsForTests(false);
	}

	@Test
	public void accountViewShowsTheUser() throws Exception {
		Backend.addUser("Gus", "Grid", "gus@example.com", "secret1", true);
		MainActivity activity = loggedIn("gus@example.com");
		View account = show(activity, R.id.AccountActionButton, "account");
		assertTrue(account.isShown());
		assertEquals("gus@example.com", ((TextView) account.findViewById(R.id.account_username_label)).getText().toString());
		account.findViewById(R.id.CancelButton).performClick();
		assertEquals("session", activity.npknfm.currentFragmentKey);
	}

	@Test
	public void editAccountSavesThroughTheServer() throws Exception {
		Backend.addUser("Hal", "Hex", "hal@example.com", "secret1", true);
		MainActivity activity = loggedIn("hal@example.com");
		show(activity, R.id.AccountActionButton, "account");
		View edit = show(activity, R.id.edit_user_account_btn, "edit_account");
		assertEquals("Hal", ((EditText) edit.findViewById(R.id.first_name_textbox_edit)).getText().toString());

		// An empty first name has to block saving before any network check, so the screen key must
		// not change.
		type(edit, R.id.first_name_textbox_edit, "");
		edit.findViewById(R.id.SaveButton).performClick();
		assertNotNull(((EditText) edit.findViewById(R.id.first_name_textbox_edit)).getError());
		assertEquals("edit_account", activity.npknfm.currentFragmentKey);

		type(edit, R.id.first_name_textbox_edit, "Harold");
		type(edit, R.id.city_textbox_edit, "Boston");
		// The real network infos are kept here so that they can be restored after the offline
		// attempt.
		ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = network.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = network.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Setting both wifi and mobile to null makes the app see itself as offline.
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		edit.findViewById(R.id.SaveButton).performClick();
		assertEquals(activity.getString(R.string.error_no_network_connection), lastDialogMessage());
		// On the offline path the loading dialog must not be left showing.
		assertTrue(!((EditAccountFragment) activity.npknfm.getFragment("edit_account")).loadingDialog.isShowing());
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		edit.findViewById(R.id.SaveButton).performClick();
		// Gives the asynchronous save time to reach the Backend and for the reply to switch
		// screens.
		Start.idle(1500);
		assertEquals("account", activity.npknfm.currentFragmentKey);
		assertEquals("Harold", activity.getSlingshotControllerInstance().getAppUser().firstName);
		// The Backend's own copy is checked as well, so an update that only changes local state
		// would fail here.
		assertEquals("Harold", Backend.userJson(Backend.usersByEmail.get("hal@example.com"), null).getJSONObject("user").getString("first_name"));
	}

	@Test
	public void avatarUploadFromTheCameraIsStoredAndShown() throws Exception {
		Backend.addUser("Ivy", "Ink", "ivy@example.com", "secret1", true);
		MainActivity activity = loggedIn("ivy@example.com");
		show(activity, R.id.AccountActionButton, "account");
		show(activity, R.id.edit_user_account_btn, "edit_account");

		View avatar = activity.npknfm.getFragment("edit_account").getView().findViewById(R.id.img_avatar);
		((View) avatar.getParent()).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A cancelled result carries no data and must not change the stored avatar URL.
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_CANCELED, null);
		assertEquals("", activity.getSlingshotControllerInstance().getAppUser().avatarUrl);

		((View) avatar.getParent()).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The bitmap travels in the "data" extra of the result intent.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, photo);
		// The upload gets a longer wait than the other server calls before the URL and drawable
		// are checked.
		Start.idle(3000);

		String url = activity.getSlingshotControllerInstance().getAppUser().avatarUrl;
		// The URL must point at the Backend's local port under /avatars/; the URL itself is the
		// failure message.
		assertTrue(url, url.startsWith("https://localhost:" + Backend.PORT + "/avatars/"));
		assertNotNull(activity.getSlingshotControllerInstance().getAppUser().avatarDrawable);
	}

	@Test
	public void billingAddressIsSavedAndAnUnpaidCardIsRefused() throws Exception {
		Backend.addUser("Jo", "Jet", "jo@example.com", "secret1", true);
		MainActivity activity = loggedIn("jo@example.com");
		show(activity, R.id.AccountActionButton, "account");
		show(activity, R.id.edit_user_account_btn, "edit_account");
		View billing = show(activity, R.id.edit_billingInfo, "edit_billing_fragment");

		billing.findViewById(R.id.SaveButton).performClick();
		assertNotNull(((EditText) billing.findViewById(R.id.address1_edittext)).getError());

		type(billing, R.id.address1_edittext, "1 Main St");
		type(billing, R.id.city_edittext, "Boston");
		type(billing, R.id.postalCode_edittext, "02110");
		billing.findViewById(R.id.SaveButton).performClick();
		// The save has to finish and return to "account" before the Backend's billing address is
		// read.
		Start.idle(1500);
		assertEquals("account", activity.npknfm.currentFragmentKey);
		assertEquals("1 Main St", Backend.billingJson(Backend.usersByEmail.get("jo@example.com")).getString("address"));

		show(activity, R.id.edit_user_account_btn, "edit_account");
		billing = show(activity, R.id.edit_billingInfo, "edit_billing_fragment");
		assertEquals("1 Main St", ((EditText) billing.findViewById(R.id.address1_edittext)).getText().toString());
		type(billing, R.id.cardFirstName_edittext, "Jo");
		type(billing, R.id.cardLastName_edittext, "Jet");
		type(billing, R.id.cardNumber_edittext, "4242424242424242");
		type(billing, R.id.cardCVV_edittext, "123");
		type(billing, R.id.cardExpMonth_edittext, "12");
		type(billing, R.id.cardExpYear_edittext, "40");
		billing.findViewById(R.id.SaveButton).performClick();
		Start.idle(1000);
		// Later dialogs replace the latest one, so all shown dialogs are searched for the
		// expiry-year message.
		assertTrue(ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.AlertDialog
				&& "Please enter a 4-digit credit card expiration year".equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))));
		// A declined card must not leave a stripe_token in the Backend's billing data.
		assertTrue(Backend.billingJson(Backend.usersByEmail.get("jo@example.com")).isNull("stripe_token"));
		assertEquals("Your card was declined.", lastDialogMessage());
		// The loading dialog has to be dismissed after the decline as well.
		assertTrue(!((EditBillingInfoFragment) activity.npknfm.getFragment("edit_billing_fragment")).loadingDialog.isShowing());

		// From here on, Stripe approves cards, so the same card succeeds once the year is "2040".
		Stripe.setApproveCardsForTests(true);
		// The card number is typed again before the retry.
		type(billing, R.id.cardNumber_edittext, "4242424242424242");
		type(billing, R.id.cardExpYear_edittext, "2040");
		billing.findViewById(R.id.SaveButton).performClick();
		Start.idle(1500);
		assertEquals("account", activity.npknfm.currentFragmentKey);
		// The stored last four digits come from the card number typed above.
		assertEquals("4242", Backend.billingJson(Backend.usersByEmail.get("jo@example.com")).getString("stripe_card_last4"));
	}
	/**
	 * Returns the container on the subscriptions screen that holds one cell per plan, in the order
	 * shown.
	 */
	private static LinearLayout plans(MainActivity activity) {
		return (LinearLayout) activity.npknfm.getFragment("subscriptions_fragment").getView().findViewById(R.id.SubscriptionPlansContainer);
	}

	@Test
	public void plansAreListedByPriceAndAPaidPlanWithoutACardOpensBilling() throws Exception {
		Backend.addUser("Kay", "Key", "kay@example.com", "secret1", true);
		MainActivity activity = loggedIn("kay@example.com");
		show(activity, R.id.AccountActionButton, "account");
		// Waits after the account screen opens, before the subscriptions screen is shown.
		Start.idle(1000);
		show(activity, R.id.Subscriptions, "subscriptions_fragment");
		LinearLayout plans = plans(activity);
		assertEquals(4, plans.getChildCount());
		assertEquals("Free Trial", ((TextView) plans.getChildAt(0).findViewById(R.id.SubscriptionPlanName)).getText().toString());
		assertEquals("$9.99", ((TextView) plans.getChildAt(1).findViewById(R.id.SubscriptionPrice)).getText().toString());
		assertEquals("$99.99", ((TextView) plans.getChildAt(3).findViewById(R.id.SubscriptionPrice)).getText().toString());

		plans.getChildAt(1).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("edit_billing_fragment", activity.npknfm.currentFragmentKey);
		// Cell index 1 corresponds to plan id 2, so the queued upgrade is that plan.
		assertEquals(2, ((EditBillingInfoFragment) activity.npknfm.getFragment("edit_billing_fragment")).willUpgradeToSubsciptionId);
	}

	@Test
	public void aPlanPickedWithACardOnFileIsTicked() throws Exception {
		Backend.addUser("Lu", "Loop", "lu@example.com", "secret1", true);
		Backend.usersByEmail.get("lu@example.com").billing.put("stripe_token", "tok_on_file");
		Backend.usersByEmail.get("lu@example.com").billing.put("payment_method", "STRIPE");
		MainActivity activity = loggedIn("lu@example.com");
		show(activity, R.id.AccountActionButton, "account");
		Start.idle(1000);
		show(activity, R.id.Subscriptions, "subscriptions_fragment");
		// Cell index 2 corresponds to plan id 3, which the Backend must then hold as the
		// subscription plan.
		plans(activity).getChildAt(2).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Start.idle(1500);

		assertEquals(3, Backend.billingJson(Backend.usersByEmail.get("lu@example.com")).getJSONObject("subscription_plan").getInt("id"));
		SSSubscriptionPlanCell picked = (SSSubscriptionPlanCell) plans(activity).getChildAt(2);
		// Only the chosen cell is checked for a visible checkmark; the other cells are not checked
		// here.
		assertEquals(View.VISIBLE, picked.findViewById(R.id.SubscriptionActiveCheckmark).getVisibility());
		// A width above 0 shows that the other cells are still laid out after the list updates.
		assertTrue(plans(activity).getChildAt(1).findViewById(R.id.SubscriptionPlanName).getWidth() > 0);
		// The billing screen must still be reachable from the subscriptions screen after the
		// change.
		show(activity, R.id.EditBillingInfo, "edit_billing_fragment");
	}

	@Test
	public void chooseplanLinkOffersTheTrial() throws Exception {
		Backend.addUser("Mo", "Mesh", "mo@example.com", "secret1", true);
		MainActivity activity = loggedIn("mo@example.com");
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("slingshot://chooseplan")));
		Start.idle(1500);
		show(activity, R.id.Subscriptions, "subscriptions_fragment");
		View screen = activity.npknfm.getFragment("subscriptions_fragment").getView();
		assertEquals("Choose Your Plan", ((TextView) screen.findViewById(R.id.FragmentTitle)).getText().toString());
		// With the link, this list has three cells instead of the four shown in the earlier plan
		// test.
		assertEquals(3, plans(activity).getChildCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.continue_with_trial_btn).getVisibility());

		screen.findViewById(R.id.continue_with_trial_btn).performClick();
		Start.idle(1500);
		assertEquals("trialing", Backend.billingJson(Backend.usersByEmail.get("mo@example.com")).getString("status"));
		assertEquals("session", activity.npknfm.currentFragmentKey);
		// The screen view was captured earlier, so the hidden button can still be checked after
		// leaving the screen.
		assertEquals(View.GONE, screen.findViewById(R.id.continue_with_trial_btn).getVisibility());
	}
}
