/*
 * Lets the user view and change their billing address and card, then saves them. Each time the
 * fragment is shown, the form is refilled from the app user's stored billing JSON. Save validates
 * the form and collects the fields into the shared billingInfo map. It then either sends the map
 * straight to the controller, or first turns the typed card into a Stripe token and sends it from
 * the token callback. The controller's reply comes back through handleEditBillingInfoResponse,
 * which stores the returned billing info and moves to the account screen. A non-cancelable loading
 * dialog covers the screen from Save until the reply or a Stripe error.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.utils.EditTextValidator;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditBillingInfoFragment extends NPKNBaseFragment 
{
	MainActivity mActivity;
	Dialog loadingDialog;
	
	Button saveButton;
	Button cancelButton;
	
	EditText address1EditText;
	EditText address2EditText;
	EditText cityEditText;
	EditText stateEditText;
	Spinner stateSpinner;
	EditText postalCodeEditText;
	EditText countryEditText;
	Spinner countrySpinner;
	/**
	 * Codes from R.array.country_codes, matched by index to the country names shown in
	 * countrySpinner; the selected position is turned into the code that is sent.
	 */
	String[] countryCodes;
	
	EditText cardFirstNameEditText;
	EditText cardLastNameEditText;
	EditText cardCompanyNameEditText;
	EditText cardNumberEditText;
	EditText cardCVVEditText;
	EditText cardExpMonthEditText;
	EditText cardExpYearEditText;
	
	/**
	 * Subscription id attached when a new card token is submitted; 0 means no subscription key is
	 * added.
	 */
	public int willUpgradeToSubsciptionId = 0;
	
	private int creditCardInputCounter = 0;
	
	/**
	 * Billing data last loaded from the app user; it prefills the form and decides in
	 * validateFields whether the card fields are required.
	 */
	JSONObject billingInfoFromUser = new JSONObject();
	
	/**
	 * Request parameters built by createBillingInfo and handleStripeToken. It lives across saves,
	 * so a key put once, such as subscription, stays in later requests unless it is overwritten.
	 */
	HashMap<String, String> billingInfo = new HashMap<String, String>();
	
	@Override
    public void onHiddenChanged(boolean hidden) 
	{
    	// Refills the form every time the fragment becomes visible, so it reflects the latest
    	// stored billing info.
    	if(!hidden)
    	{
    		try 
    		{
				// If the stored text is not valid JSON, the previous billingInfoFromUser is kept
				// and the form shows its values.
				billingInfoFromUser = new JSONObject(mActivity.getSlingshotControllerInstance().getAppUser().fullBillingInfo);
			} 
    		catch (JSONException e) 
    		{
				e.printStackTrace();
			}

    		
    		// optString gives "" for a missing key, so absent fields leave their box empty.
    		address1EditText.setText(billingInfoFromUser.optString("address"));
    		address2EditText.setText(billingInfoFromUser.optString("address2"));
    		cityEditText.setText(billingInfoFromUser.optString("city"));
    		stateSpinner.setSelection(getStateSpinnerSelectionIndex());
    		postalCodeEditText.setText(billingInfoFromUser.optString("zip"));
    		countrySpinner.setSelection(getCountrySpinnerSelectionIndex());
    		
    		cardFirstNameEditText.setText(billingInfoFromUser.optString("first_name"));
    		cardLastNameEditText.setText(billingInfoFromUser.optString("last_name"));
    		cardCompanyNameEditText.setText(billingInfoFromUser.optString("billing_company_name"));
    		// Card number, CVV and expiry are never prefilled; they start empty so an untouched
    		// card section counts as no new card in userHasEnteredCCInfo.
    		cardNumberEditText.setText("");
    		cardCVVEditText.setText("");
    		cardExpMonthEditText.setText("");
    		cardExpYearEditText.setText("");
    		
    		// A JSON null value comes through optString as the text "null", so these checks blank
    		// such fields instead of showing the word.
    		if(address1EditText.getText().toString().equalsIgnoreCase("null"))
    			address1EditText.setText("");
    		if(address2EditText.getText().toString().equalsIgnoreCase("null"))
    			address2EditText.setText("");
    		if(cityEditText.getText().toString().equalsIgnoreCase("null"))
    			cityEditText.setText("");
    		if(postalCodeEditText.getText().toString().equalsIgnoreCase("null"))
    			postalCodeEditText.setText("");
    		if(cardFirstNameEditText.getText().toString().equalsIgnoreCase("null"))
    			cardFirstNameEditText.setText("");
    		if(cardLastNameEditText.getText().toString().equalsIgnoreCase("null"))
    			cardLastNameEditText.setText("");
    		if(cardCompanyNameEditText.getText().toString().equalsIgnoreCase("null"))
    			cardCompanyNameEditText.setText("");
    		if(cardNumberEditText.getText().toString().equalsIgnoreCase("null"))
    			cardNumberEditText.setText("");
    	}
    	super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		// The host must be a MainActivity; any other activity makes this cast throw
		// ClassCastException.
		mActivity = (MainActivity) activity;
		super.onAttach(activity);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.edit_billing_info_fragment, container, false);

        // One dialog is made per view and reused; being not cancelable, a back press cannot close
        // it while a save or token request is running.
        this.loadingDialog = new Dialog(mActivity);
        this.loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.loadingDialog.setContentView(R.layout.ss_loading_modal);
        this.loadingDialog.setCancelable(false);

		saveButton = (Button) ret.findViewById(R.id.SaveButton);
		cancelButton = (Button) ret.findViewById(R.id.CancelButton);
		
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				createBillingInfo();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Leaves without saving; the typed text is replaced by stored values the next time
				// onHiddenChanged shows the form.
				mActivity.npknfm.showFragmentHideOthers("edit_account");
			}
		});
		
		address1EditText = (EditText) ret.findViewById(R.id.address1_edittext);
		address2EditText = (EditText) ret.findViewById(R.id.address2_edittext);
		cityEditText = (EditText) ret.findViewById(R.id.city_edittext);
		postalCodeEditText = (EditText) ret.findViewById(R.id.postalCode_edittext);
		
		// countries and countryCodes must share order and length, since a spinner position indexes
		// countryCodes in createBillingInfo.
		String[] countries = mActivity.getResources().getStringArray(R.array.countries);
		countryCodes = mActivity.getResources().getStringArray(R.array.country_codes);
		countrySpinner = (Spinner) ret.findViewById(R.id.country_edittext);
		ArrayAdapter<String> countryArrayAdapter = new ArrayAdapter<String>
		(
				mActivity.getApplicationContext(), 
				R.layout.custom_spinner_dropdown,
				countries
		); 
  		countrySpinner.setAdapter(countryArrayAdapter);
		
		// The state spinner shows the abbreviations themselves, so its selected item is sent as
		// the state value.
		String[] stateAbbrs = mActivity.getResources().getStringArray(R.array.state_abbr);
		stateSpinner = (Spinner) ret.findViewById(R.id.state_edittext);
		ArrayAdapter<String> stateArrayAdapter = new ArrayAdapter<String>
		(
				mActivity.getApplicationContext(), 
				R.layout.custom_spinner_dropdown,
				stateAbbrs
		); 
		stateSpinner.setAdapter(stateArrayAdapter);
		
		cardFirstNameEditText = (EditText) ret.findViewById(R.id.cardFirstName_edittext);
		cardLastNameEditText = (EditText) ret.findViewById(R.id.cardLastName_edittext);
		cardCompanyNameEditText = (EditText) ret.findViewById(R.id.cardCompanyName_edittext);
		cardNumberEditText = (EditText) ret.findViewById(R.id.cardNumber_edittext);
		cardCVVEditText = (EditText) ret.findViewById(R.id.cardCVV_edittext);
		cardExpMonthEditText = (EditText) ret.findViewById(R.id.cardExpMonth_edittext);
		cardExpYearEditText = (EditText) ret.findViewById(R.id.cardExpYear_edittext);
		
		
		// Formats the card number into groups of four digits separated by dashes
		cardNumberEditText.addTextChangedListener(new TextWatcher() 
		{
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count,  int after) {}
		    @Override
		    public void afterTextChanged(Editable s) 
		    {             	
		    	// Undoes a trailing dash on deletion. Example: backspacing "1234-5" leaves
		    	// "1234-", length 5 ending in a dash, so the dash is removed and "1234" remains.
		    	if(s.length() > 0 && (s.length() % 5) == 0)
		        {
		            final char c = s.charAt(s.length() - 1);
		            if('-' == c)
		            {
		                s.delete(s.length() - 1, s.length());
		            }
		        }

		        // Example: typing the fifth digit gives "12345"; length 5 ends in a digit and
		        // splitting on dashes gives one part, so a dash goes before it, making "1234-5".
		        // Editing s here calls afterTextChanged again, but length 6 does nothing. Once
		        // three dashes exist the split has four parts, so "1234-5678-9012-34567" gets no
		        // fourth dash.
		        if(s.length() > 0 && (s.length() % 5) == 0)
		        {
		            char c = s.charAt(s.length() - 1);
		            if(Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf('-')).length <= 3)
		            {
		                s.insert(s.length() - 1, String.valueOf('-'));
		            }
		        }   
		        
			}
		});
		
		return ret;
	}
	
	/**
	 * Returns false if any required field is empty; every check runs, none stops early.
	 */
	private boolean validateFields()
	{
		boolean allFieldsValid = true;
		
		if(!EditTextValidator.hasText(address1EditText))
		{
			allFieldsValid = false; 
		}
		if(!EditTextValidator.hasText(cityEditText))
		{
			allFieldsValid = false; 
		}
		if(!EditTextValidator.hasText(postalCodeEditText))
		{
			allFieldsValid = false; 
		}
		
		// The card fields are checked when the stored stripe_token is a JSON null, which optString
		// renders as the text "null"; optString returns "" rather than null for a missing key.
		if((this.userHasEnteredCCInfo() && billingInfoFromUser.optString("stripe_token") == null) 
				|| billingInfoFromUser.optString("stripe_token").equalsIgnoreCase("null"))
		{
			if(!EditTextValidator.hasText(cardFirstNameEditText))
			{
				allFieldsValid = false; 
			}
			if(!EditTextValidator.hasText(cardLastNameEditText))
			{
				allFieldsValid = false; 
			}
			if(!EditTextValidator.hasText(cardNumberEditText))
			{
				allFieldsValid = false; 
			}
			if(!EditTextValidator.hasText(cardCVVEditText))
			{
				allFieldsValid = false; 
			}
			if(!EditTextValidator.hasText(cardExpMonthEditText))
			{
				allFieldsValid = false; 
			}
			if(!EditTextValidator.hasText(cardExpYearEditText))
			{
				allFieldsValid = false; 
			}
			
			// Shows a notice for a year under four characters, such as "25"; it does not change
			// allFieldsValid.
			if(cardExpYearEditText.getText().toString().length() < 4)
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
				alertDialog.setMessage("Please enter a 4-digit credit card expiration year");
				alertDialog.setPositiveButton("Okay", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						
					}
				});
				alertDialog.create();
				alertDialog.show();
			}
		}
		
		
		return allFieldsValid; 
	}
	
	public void createBillingInfo()
	{
		if(this.validateFields())
		{
			// Shown before any network work; it is dismissed by the Stripe error callback or by
			// handleEditBillingInfoResponse.
			loadingDialog.show();
			
			String address			= address1EditText.getText().toString();
			String address2			= address2EditText.getText().toString();
			String city 			= cityEditText.getText().toString();
			String state			= stateSpinner.getSelectedItem().toString();
			String postalCode		= postalCodeEditText.getText().toString();
			// The country sent is the code at the spinner's position, not the displayed name.
			String country			= countryCodes[countrySpinner.getSelectedItemPosition()];
			String cardFirstName	= cardFirstNameEditText.getText().toString();
			String cardLastName		= cardLastNameEditText.getText().toString();
			String cardCompany 		= cardCompanyNameEditText.getText().toString();
			String cardNumber 		= cardNumberEditText.getText().toString();
			String cardCVV 			= cardCVVEditText.getText().toString();
			String cardExpMonth 	= cardExpMonthEditText.getText().toString();
			String cardExpYear 		= cardExpYearEditText.getText().toString();
			
			billingInfo.put("address", address);
			billingInfo.put("address2", address2);
			billingInfo.put("city", city);
			billingInfo.put("state", state);
			billingInfo.put("zip", postalCode);
			billingInfo.put("country", country);
			billingInfo.put("payment_method", "STRIPE");
			
			// A new card is used only when number, CVV or expiry text was typed; otherwise only
			// the address and payment method are sent.
			if(this.userHasEnteredCCInfo())
			{
				// The stripe fields are blanked first and filled by handleStripeToken when the
				// token arrives, so no card details from an earlier save are sent with this one.
				billingInfo.put("stripe_token", "");
				billingInfo.put("stripe_card_type", "");
				billingInfo.put("stripe_card_last4", "");
				billingInfo.put("stripe_card_exp_month", "");
				billingInfo.put("stripe_card_exp_year", "");
				
				billingInfo.put("first_name", cardFirstName);
				billingInfo.put("last_name", cardLastName);
				billingInfo.put("billing_company_name", cardCompany);
				
				// The month and year text must be whole numbers, or Integer.parseInt throws
				// NumberFormatException. The request is sent from the token callback, not here.
				createStripeToken(cardNumber, Integer.parseInt(cardExpMonth), Integer.parseInt(cardExpYear), cardCVV, country, address ,address2, city, postalCode, cardFirstName, cardLastName);
			}
			else
			{
				submitNewBillingInfo();
			}
		}
	}
	
	private void updateBillingInfo()
	{
		this.createBillingInfo();
	}
	
	/**
	 * Shared last step of both save paths; the reply arrives later through
	 * handleEditBillingInfoResponse.
	 */
	private void submitNewBillingInfo()
	{
		if(!SlingShotController.getInstance(mActivity).isNetworkOnline()) // Device Is Not Connected To The Internet
        {
        	mActivity.buildAndDisplaySimpleNotificationDialog(this.getResources().getString(R.string.error_no_network_connection));
        }
        else //Device Is Connected To The Internet
        {
		
			mActivity.getSlingshotControllerInstance().editBillingInfoAsync(this.billingInfo);
        }
	}
	
	/**
	 * Called from the Stripe success callback. billingInfo never gets the raw card number or CVV,
	 * only the token id and the card's type, last four digits and expiry.
	 */
	public void handleStripeToken(Token token)
    {
		if(willUpgradeToSubsciptionId != 0)
			billingInfo.put("subscription", Integer.toString(willUpgradeToSubsciptionId));
		
		billingInfo.put("stripe_token", token.getId());
		billingInfo.put("stripe_card_type", token.getCard().getType());
		billingInfo.put("stripe_card_last4", token.getCard().getLast4());
		billingInfo.put("stripe_card_exp_month", token.getCard().getExpMonth().toString());
		billingInfo.put("stripe_card_exp_year", token.getCard().getExpYear().toString());
		
		this.submitNewBillingInfo();
    }
	
	public void createStripeToken(String cardNumber, int cardExpMonth, int cardExpYear, String cardCVV, String country, String address, String address2, String city, String postalCode, String firstName, String lastName)
    {
		// The card carries the billing address, and "first last" as the cardholder name, for
		// tokenizing.
		Card card = new Card(cardNumber, cardExpMonth, cardExpYear, cardCVV);
        card.setAddressLine1(address);
        card.setAddressLine2(address2);
        card.setAddressCity(city);
        card.setAddressZip(postalCode);
        card.setName(firstName + " " + lastName);
        card.setAddressCountry(country);
        card.validateCard();

        try 
        {
        	// The Stripe client is built from the string resource _sP; createToken answers
        	// asynchronously through the callback below.
        	Stripe stripe = new Stripe(getResources().getString(R.string._sP));
			stripe.createToken(card, new TokenCallback()
			{    
	            public void onSuccess(Token token)
	            {
					handleStripeToken(token);
	            }

	            public void onError(Exception error) 
	            {
					// On a token error the loading dialog is closed and the error message shown;
					// billingInfo is not sent.
					loadingDialog.dismiss();
					mActivity.buildAndDisplaySimpleNotificationDialog(error.getMessage());
	            }
			});
		} 
        catch (AuthenticationException e) 
        {
			e.printStackTrace();
		} 
        catch (android.content.res.Resources.NotFoundException e) 
        {
			e.printStackTrace();
		}
    }

	
	
	public void handleEditBillingInfoResponse(JSONObject response)
	{
		// Read as an object; it is null when the server sent a string or nothing under that key.
		JSONObject message = response.optJSONObject("message");
		
		// Dismissed before branching so both success and failure close it.
		this.loadingDialog.dismiss();
		
		// A true results flag means the save succeeded; false or missing shows the message key as
		// text instead.
		if(response.optBoolean("results"))
		{		
			message.toString();
			String billingInfo = message.optJSONObject("billing_info").toString();
			// The returned billing_info replaces the stored copy and is saved to shared
			// preferences, so onHiddenChanged prefills from it next time.
			mActivity.getSlingshotControllerInstance().getAppUser().fullBillingInfo = billingInfo;
			mActivity.getSlingshotControllerInstance().getAppUser().updateSharedPreferences(mActivity);

			SSSubscriptionsFragment subFrag = ((SSSubscriptionsFragment)mActivity.npknfm.getFragment("subscriptions_fragment"));
			// Sets mode 0 on the subscriptions fragment before switching to the account screen.
			subFrag.setAccountFragmentMode(0);
			mActivity.npknfm.showFragmentHideOthers("account");
			
		}
		else
		{
			mActivity.buildAndDisplaySimpleNotificationDialog(response.optString("message"));
		}
	}
	private boolean userHasEnteredCCInfo()
	{
		boolean result = false;
				
		String cardFirstName	= cardFirstNameEditText.getText().toString();
		String cardLastName		= cardLastNameEditText.getText().toString();
		String cardCompany 		= cardCompanyNameEditText.getText().toString();
		String cardNumber 		= cardNumberEditText.getText().toString();
		String cardCVV 			= cardCVVEditText.getText().toString();
		String cardExpMonth 	= cardExpMonthEditText.getText().toString();
		String cardExpYear 		= cardExpYearEditText.getText().toString();
		
		// Only number, CVV and expiry count; names or company alone do not mean a new card.
		if(cardNumber.length() > 0 || cardCVV.length() > 0 || cardExpMonth.length() > 0 || cardExpYear.length() > 0)
			result = true;
				
		return result;
	}
	
	private int getStateSpinnerSelectionIndex()
	{
		int selectionIndex = 0;
		String[] stateAbbrs = mActivity.getResources().getStringArray(R.array.state_abbr);
		String[] states		= mActivity.getResources().getStringArray(R.array.states);
		
		String currentState = billingInfoFromUser.optString("state");
		
		// Case-insensitive match against the stored state; with no match, including an empty
		// state, index 0 is selected.
		for(int i = 0; i < stateAbbrs.length; i++)
		{
			if(currentState.equalsIgnoreCase(stateAbbrs[i]))
			{
				selectionIndex = i;
				break;
			}
		}
		
		return selectionIndex;
	}
	
	private int getCountrySpinnerSelectionIndex()
	{
		int selectionIndex = 0;
		String[] countryAbbrs = mActivity.getResources().getStringArray(R.array.country_codes);
		
		String currentCountry = billingInfoFromUser.optString("country");
		
		// Same lookup against the country codes; an unknown or empty stored country selects index
		// 0.
		for(int i = 0; i < countryAbbrs.length; i++)
		{
			if(currentCountry.equalsIgnoreCase(countryAbbrs[i]))
			{
				selectionIndex = i;
				break;
			}
		}
		
		return selectionIndex;
	}
	
	/**
	 * Empties every text field and puts both spinners on their first entry.
	 */
	public void clearFields()
	{
		address1EditText.setText("");
		address2EditText.setText("");
		cityEditText.setText("");
		stateSpinner.setSelection(0);
		postalCodeEditText.setText("");
		countrySpinner.setSelection(0);
		
		cardFirstNameEditText.setText("");
		cardLastNameEditText.setText("");
		cardCompanyNameEditText.setText("");
		cardNumberEditText.setText("");
		cardCVVEditText.setText("");
		cardExpMonthEditText.setText("");
		cardExpYearEditText.setText("");
	}
}
