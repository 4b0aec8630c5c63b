/*
 * Collects sign-up details and registers the account in two server round trips, then logs the new
 * user in. A click calls performSignup(false), which validates the fields and asks the controller
 * whether the email is available. The public recievedUsernameAvailableResponse gets that answer
 * and, if the email is free, calls performSignup(true) to send the signup request. The public
 * receivedSignupResponseWithData either shows the first server error or logs in, switches to the
 * session fragment and clears the form. The country code comes from a resource array parallel to
 * the spinner's entries, and a per-field text watcher clears errors as the user types.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.utils.EditTextValidator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignUpFragment extends NPKNBaseFragment {
	
	Spinner countrySpinner;
	EditText firstNameEditText;
	EditText lastNameEditText;
	EditText emailEditText;
	EditText passwordEditText;
	EditText passwordConfirmEditText;
	RelativeLayout signupButton;
	
	/**
	 * Read once in onCreateView and sent with every login request from this fragment.
	 */
	private String deviceID;
	
	TextView tosTextView;
	
	/**
	 * The cast in onAttach throws ClassCastException if the host is not a MainActivity.
	 */
	MainActivity mActivity;
	Animation inAnimation;
	
	private ArrayList<String> countryArray = new ArrayList<String>();
	
	/**
	 * Stays null until the spinner reports a selection; validateFields rejects null or empty.
	 */
	String selectedCountryCode;
	String selectedCountry;
	
	boolean loading = false;
	Dialog loadingDialog;

	@Override
	public void onHiddenChanged(boolean hidden){
		if(!hidden){
			// Focus is requested before the keyboard is asked for, because showSoftInput targets
			// that view.
			getView().startAnimation(inAnimation);
			firstNameEditText.requestFocus();
			focusFirstNameAndDisplayKeyboard();
		}
		super.onHiddenChanged(hidden);
	}
	
    @Override
    public void onAttach(Activity activity) {
        mActivity = (MainActivity) activity;
        // Loaded in onAttach so the animation exists before any onHiddenChanged call.
        inAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.incoming_with_fade);
        super.onAttach(activity);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	View ret = inflater.inflate(R.layout.signup_fragment, container, false);
    	
    	
    	firstNameEditText = (EditText)ret.findViewById(R.id.first_name_textbox_edit);
    	lastNameEditText = (EditText)ret.findViewById(R.id.last_name_textbox_edit);
    	emailEditText = (EditText)ret.findViewById(R.id.email_textbox_edit);
    	countrySpinner = (Spinner)ret.findViewById(R.id.country_spinner);
    	passwordEditText= (EditText)ret.findViewById(R.id.password_textbox_edit);
    	passwordConfirmEditText = (EditText)ret.findViewById(R.id.confirm_password_textbox_edit);
    	
    	passwordEditText.setTypeface(Typeface.DEFAULT);
    	passwordConfirmEditText.setTypeface(Typeface.DEFAULT);
    	
    	// Each field gets its own SignUpTextWatcher, which clears that field's error once it holds
    	// text.
    	firstNameEditText.addTextChangedListener(new SignUpTextWatcher(firstNameEditText));
		lastNameEditText.addTextChangedListener(new SignUpTextWatcher(lastNameEditText));
		emailEditText.addTextChangedListener(new SignUpTextWatcher(emailEditText));
		passwordEditText.addTextChangedListener(new SignUpTextWatcher(passwordEditText));
		passwordConfirmEditText.addTextChangedListener(new SignUpTextWatcher(passwordConfirmEditText));
		
		Drawable lockIcon = getResources().getDrawable(R.drawable.lock_icon_white);
		Bitmap bitmap = ((BitmapDrawable)lockIcon).getBitmap();
		// Scales the lock icon to 40x45 pixels. One drawable is shared by both password fields.
		// The cast requires the resource to be a bitmap drawable.
		Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 40, 45, true));
		passwordEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		passwordEditText.setCompoundDrawablePadding(10);
		
		passwordConfirmEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		passwordConfirmEditText.setCompoundDrawablePadding(10);
				
		tosTextView = (TextView)ret.findViewById(R.id.TOSLink);
		Drawable chevron = getResources().getDrawable(R.drawable.white_chevron);
		Bitmap chevBitmap = ((BitmapDrawable)chevron).getBitmap();
		// The chevron is scaled to 25x45 pixels and drawn at the right of the terms link.
		Drawable chev = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(chevBitmap, 25, 45, true));
		tosTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, chev, null);
		tosTextView.setCompoundDrawablePadding(10);
		
		signupButton = (RelativeLayout)ret.findViewById(R.id.SignupButton);
		deviceID = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		
		tosTextView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String url = mActivity.getResources().getString(R.string.terms_and_conditions_url);
				Uri tosUri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(tosUri);
				mActivity.startActivity(intent);
			}
    		
    	});
		
		signupButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Passing false makes the first step the email availability check, not the signup
				// itself.
				performSignup(false);
			}
			
		});
		
		// Country Spinner
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                mActivity, R.array.countries, R.layout.custom_spinner_dropdown);    
		countrySpinner.setAdapter(adapter);
 
    	countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				// country_codes must be in the same order as R.array.countries and at least as
				// long. For example, selecting position 2 stores countryCodes[2]; a shorter array
				// throws ArrayIndexOutOfBoundsException.
				String[] countryCodes = mActivity.getResources().getStringArray(R.array.country_codes); 
				selectedCountryCode = countryCodes[pos];
				Log.d("selected country code: ", selectedCountryCode);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}});
		
		return ret;
    }
	
	/**
	 * Uses the controller singleton for both the network check and the request. When offline, it
	 * shows a dialog and makes no auth call.
	 */
	public void login(String authUsername, String authPassword){
		SlingShotController uc = SlingShotController.getInstance(getActivity().getBaseContext());
    	
		 if(!SlingShotController.getInstance(mActivity).isNetworkOnline()){
			 mActivity.buildAndDisplaySimpleNotificationDialog(getResources().getString(R.string.error_no_network_connection));
		} else{
			uc.authAsync(authUsername, authPassword, deviceID);
		}
	}
	
	private void setFieldValidators(){
		// Each watcher re-runs EditTextValidator.hasText on its field at every text change.
		firstNameEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				EditTextValidator.hasText(firstNameEditText);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
			
		});
		
		lastNameEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				EditTextValidator.hasText(lastNameEditText);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
			
		});
		
		emailEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				EditTextValidator.hasText(emailEditText);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
			
		});
		
		passwordEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				EditTextValidator.hasText(passwordEditText);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
			
		});
		
		passwordConfirmEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				EditTextValidator.hasText(passwordConfirmEditText);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
			
		});
	}
	
	//validates all fields
	private boolean validateFields(){
		boolean allFieldsValid = true;
		
		// All checks run even after one fails, so every field's validator is applied in a single
		// pass.
		if(!EditTextValidator.hasText(firstNameEditText)){
			allFieldsValid = false;
		}
		if(!EditTextValidator.hasText(lastNameEditText)){
			allFieldsValid = false;
		}
		if(!EditTextValidator.isEmailAddress(emailEditText, true)){
			allFieldsValid = false;
		}
		if(!EditTextValidator.hasText(passwordEditText)){
			allFieldsValid = false;
		}
		if(!EditTextValidator.hasText(passwordConfirmEditText)){
			allFieldsValid = false;
		}
		// Fails when no country has been selected yet or the code is empty.
		if(selectedCountryCode == null || (selectedCountryCode.length() == 0)){
			allFieldsValid = false;
		}
		
		return allFieldsValid;
	}
	
	private void performSignup(boolean usernameIsAvailable){
		// Validation and field reads happen on both passes, so edits made between the two round
		// trips are picked up.
		if(validateFields()){
			//grab strings from text fields
			String firstName = firstNameEditText.getText().toString();
			String lastName = lastNameEditText.getText().toString();
			String email = emailEditText.getText().toString();
			String password = passwordEditText.getText().toString();
			String passwordConfirm = passwordConfirmEditText.getText().toString();
			
			if(!usernameIsAvailable){
				validateUsernameIsAvailable(email);
			} else {
				// These keys form the signup request body given to signUpAsync. The password is
				// sent twice so it can be confirmed.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("first_name", firstName);
				params.put("last_name", lastName);
				params.put("country", selectedCountryCode);
				params.put("email", email);
				params.put("password", password);
				params.put("password_confirm", passwordConfirm);
				
				if(!SlingShotController.getInstance(mActivity).isNetworkOnline()){
					 mActivity.buildAndDisplaySimpleNotificationDialog(getResources().getString(R.string.error_no_network_connection));
				} else{
					mActivity.getSlingshotControllerInstance().signUpAsync(params);
				}
			}
		}
	}
	
	private void validateUsernameIsAvailable(String username){
		
		HashMap<String, String> params = new HashMap<String, String>();
		// The email address serves as the username for the availability check.
		params.put("email", username);
		if(!SlingShotController.getInstance(mActivity).isNetworkOnline()){
			 mActivity.buildAndDisplaySimpleNotificationDialog(getResources().getString(R.string.error_no_network_connection));
		} else{
			mActivity.getSlingshotControllerInstance().checkUsernameAvailableAsync(params);
		}
	}
	
	public void recievedUsernameAvailableResponse(JSONObject response){
		// {"message":true} means the email is taken and shows a dialog. false or a missing key
		// continues to the real signup.
		if(response.optBoolean("message") == true){
			String email = emailEditText.getText().toString();
			displayDialogWithMessage(String.format("The username %s is already in use.", email));
		} else {
			performSignup(true);
		}
	}
    
    private void displayDialogWithMessage(String message){
    	AlertDialog.Builder newDialog = new AlertDialog.Builder(mActivity);
		
    	newDialog.setMessage(message);
    	
    	// The single button only dismisses the dialog.
    	newDialog.setNegativeButton("Okay", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//NO-OP
			}
    	});  
		newDialog.create();
        newDialog.show();
    }
	
	public void receivedSignupResponseWithData(JSONObject response){
		// A missing or false "results" key is treated as failure.
		if(!response.optBoolean("results")){
			//get invalid fields and missing fields
			JSONObject messageObject = response.optJSONObject("message");
			JSONObject invalidFields = messageObject.optJSONObject("invalid_fields");
			JSONObject missingFields = messageObject.optJSONObject("missing_fields");
			
			//get the keys for the invalid fields
			JSONArray invalidNames = invalidFields.names();
			// Returns on the first key, so only the first message of the first invalid field is
			// shown. For example, {"email":["Invalid email"]} shows "Invalid email". names() is
			// null for an empty object, so the flow falls through to the missing fields.
			for(int x = 0; invalidNames != null && x < invalidNames.length(); x++){
				//if one exists then get the error message and display it from the array
				//we only care about the first error message
				JSONArray arr = invalidFields.optJSONArray(invalidNames.optString(x));
				displayDialogWithMessage(arr.optString(0));
				return;
			}
			
			//if invalid fields are empty then check missing fields
			//get the keys for the missing fields
			JSONArray missingNames = missingFields.names();
			// Checked only when no invalid field was reported. If both objects are empty, nothing
			// is shown.
			for(int x = 0; missingNames != null && x < missingNames.length(); x++){
				//if one exists then get the error message and display it from the array
				//we only care about the first error message.
				JSONArray arr = missingFields.optJSONArray(missingNames.optString(x));
				displayDialogWithMessage(arr.optString(0));
				return;
			}
			
		} else {
			// Login reads the fields before they are cleared below; reversing the order would send
			// empty credentials.
			login(emailEditText.getText().toString(), passwordEditText.getText().toString());
			dismissKeyboardIfOpen();
			displayDialogWithMessage(getResources().getString(R.string.alert_signup_successful));
			
			mActivity.npknfm.showFragmentHideOthers("session");
			
			//reset fields
			firstNameEditText.setText("");
			lastNameEditText.setText("");
			emailEditText.setText("");
			passwordEditText.setText("");
			passwordConfirmEditText.setText("");
		}
	}
	
	private void focusFirstNameAndDisplayKeyboard(){
		InputMethodManager imm = (InputMethodManager)(mActivity.getSystemService(Context.INPUT_METHOD_SERVICE));
		imm.showSoftInput(firstNameEditText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	private void dismissKeyboardIfOpen(){
		InputMethodManager imm = (InputMethodManager)(mActivity.getSystemService(Context.INPUT_METHOD_SERVICE));
		// Hides the keyboard only when an input method is taking text, using the decor view's
		// window token.
		boolean isActive = imm.isAcceptingText();
		if(isActive){
			imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Keeps the field it watches and casts it back to EditText when the text changes.
	 */
	private class SignUpTextWatcher implements TextWatcher {

		private View view;

		private SignUpTextWatcher(View view) {
		this.view = view;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		// unused
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int count, int after) {
		// unused
		}

		@Override
		public void afterTextChanged(Editable editable) {
	    	// remove error when value is entered
	    	EditText editTextView = (EditText) view;
	    	// Deleting the text back to empty leaves the error state as it was.
	    	if(editable.length() > 0){
	    		editTextView.setError(null);
	    	}

		}
	}
}
