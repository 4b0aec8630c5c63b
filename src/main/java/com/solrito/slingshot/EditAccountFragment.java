/*
 * Android fragment for editing the signed-in user's account, which fills its form from the
 * controller's app user each time it is shown and sends the edited values back through the same
 * controller. onAttach stores the activity that most methods read, and onCreateView finds the
 * views, builds the loading dialog and wires the buttons and spinners, so both must run before the
 * fill or save paths. Spinner listeners turn a chosen position into a code from a parallel
 * resource array, and saveUpdatedAccountData sends those codes with the text fields once
 * validation passes. Avatar callbacks run getImage, which reads the drawable on a worker thread
 * and posts the crop and display to the UI thread.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.solrito.slingshot.models.SSUser;
import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.utils.EditTextValidator;
import com.solrito.slingshot.utils.SSAvatarCrop;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class EditAccountFragment extends NPKNBaseFragment implements SSUser.SSUserAvatarCallback {
	/**
	 * Set in onAttach by casting the host, so attaching this fragment to any activity other than
	 * MainActivity throws ClassCastException.
	 */
	MainActivity mActivity;
	boolean loading = false;

	SlingShotController uc;
	
	JSONObject userAccountData;
	
	/**
	 * Non-cancelable modal built in onCreateView; it stays up from the start of a save until a
	 * result path dismisses it.
	 */
	Dialog loadingDialog;
	
	EditText firstNameEditText;
	EditText lastNameEditText;
	EditText emailEditText;
	EditText cityEditText;
	EditText phoneEditText;
	Spinner countrySpinner;
	Spinner stateSpinner;
	
	ImageView avatar;
	
	RelativeLayout editBillingInfo;
	
	Button cancelEditAccountButton;
	Button saveEditAccountButton;

	ProgressBar avatarUploadingProgress;
	
	/**
	 * Filled only by the spinner listeners and null until a spinner reports a selection;
	 * validateFields requires a non-empty country code, but the state code is sent as is, even
	 * when null.
	 */
	String selectedCountryCode;
	String selectedStateCode;
	
	@Override
	public void onHiddenChanged(boolean hidden){
		if(!hidden){
			String fname = mActivity.getSlingshotControllerInstance().getAppUser().firstName;
			String lname = mActivity.getSlingshotControllerInstance().getAppUser().lastName;
			String email = mActivity.getSlingshotControllerInstance().getAppUser().email;
			String city  = mActivity.getSlingshotControllerInstance().getAppUser().city;
			String state = mActivity.getSlingshotControllerInstance().getAppUser().state;
			String phone = mActivity.getSlingshotControllerInstance().getAppUser().phoneNumber;
			String country = mActivity.getSlingshotControllerInstance().getAppUser().country;
			//set values...
			if(fname != null && !fname.equalsIgnoreCase("null") && fname.length() > 0){
				firstNameEditText.setText(fname);
			}else{
				firstNameEditText.setText("");
			}
			if(lname != null && !lname.equalsIgnoreCase("null") && lname.length() > 0){
				lastNameEditText.setText(lname);
			}else{
				lastNameEditText.setText("");
			}
			if(email != null && !email.equalsIgnoreCase("null") && email.length() > 0){
				emailEditText.setText(email);
			}else{
				emailEditText.setText("");
			}
			if(city != null && !city.equalsIgnoreCase("null") && city.length() > 0){
				cityEditText.setText(city);
			}else{
				cityEditText.setText("");
			}
			//grab country codes
			String[] countryCodes = mActivity.getResources().getStringArray(R.array.country_codes);
			// Scans the whole code list without stopping, so with duplicate codes the last match
			// wins, and with no match the spinner keeps its current selection; this relies on
			// country_codes sharing its order with the countries array the spinner displays.
			int c = 0;
			while(c < countryCodes.length){
				if(countryCodes[c].equalsIgnoreCase(mActivity.getSlingshotControllerInstance().getAppUser().country)){
					countrySpinner.setSelection(c);
				}
				c++;
			}
			
			//grab states
			String[] stateAbbrs = mActivity.getResources().getStringArray(R.array.state_abbr);
			// Same matching as the country loop, against the state_abbr array that parallels the
			// displayed states list.
			int s = 0;
			while(s < stateAbbrs.length){
				if(stateAbbrs[s].equalsIgnoreCase(mActivity.getSlingshotControllerInstance().getAppUser().state)){
					stateSpinner.setSelection(s);
				}
				s++;
			}
			
			if(phone != null && !phone.equalsIgnoreCase("null") && phone.length() > 0){
				phoneEditText.setText(phone);
			}else{
				phoneEditText.setText("");
			}
			
			// Falls back to the bundled default avatar when the user has none loaded; the view's
			// maximum size is then capped at the drawable's intrinsic size before the elliptical
			// crop is shown.
			Drawable avatarDrawable;
			if(mActivity.getSlingshotControllerInstance().getAppUser().avatarDrawable == null){
				
				avatarDrawable = mActivity.getResources().getDrawable(R.drawable.default_avatar);	
			}else{
				
				avatarDrawable = mActivity.getSlingshotControllerInstance().getAppUser().avatarDrawable;
			}
			
			avatar.setMaxWidth(avatarDrawable.getIntrinsicWidth());
			avatar.setMaxHeight(avatarDrawable.getIntrinsicHeight());
			avatar.setImageDrawable(new BitmapDrawable(SSAvatarCrop.ellipseCropDrawable(avatarDrawable)));
		}
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onAttach(Activity activity){
		// The lifecycle calls onAttach before onCreateView, so mActivity is set by the time the
		// dialog and adapters are built from it.
		mActivity = (MainActivity) activity;
		super.onAttach(activity);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedStateInstance ){
		
		 View ret = inflater.inflate(R.layout.edit_account_fragment, viewGroup, false);
		
		 loadingDialog = new Dialog(mActivity);
			loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			loadingDialog.setContentView(R.layout.ss_loading_modal);
			loadingDialog.setCancelable(false);
			
		 firstNameEditText = (EditText)ret.findViewById(R.id.first_name_textbox_edit);
		 lastNameEditText = (EditText)ret.findViewById(R.id.last_name_textbox_edit);
		 emailEditText = (EditText)ret.findViewById(R.id.email_textbox_edit);
		 cityEditText = (EditText)ret.findViewById(R.id.city_textbox_edit);
		 stateSpinner = (Spinner)ret.findViewById(R.id.state_spinner);
		 phoneEditText = (EditText)ret.findViewById(R.id.phone_textbox_edit);
		 countrySpinner = (Spinner)ret.findViewById(R.id.country_spinner);
		 avatar = (ImageView)ret.findViewById(R.id.img_avatar);
		 avatarUploadingProgress = (ProgressBar)ret.findViewById(R.id.AvatarUploadingProgress);
		 // Starts hidden; toggleAvatarLoading is the only shown code that changes its visibility.
		 avatarUploadingProgress.setVisibility(View.GONE);
		 
		 editBillingInfo = (RelativeLayout) ret.findViewById(R.id.edit_billingInfo);
		 editBillingInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mActivity.npknfm.showFragmentHideOthers("edit_billing_fragment");
			}
			 
		 });
		 
		cancelEditAccountButton = (Button)ret.findViewById(R.id.CancelButton);
		cancelEditAccountButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves the typed edits in the fields; they are overwritten from the app user the
				// next time the fragment is shown.
				mActivity.npknfm.showFragmentHideOthers("account");
				mActivity.toggleAccountModal(MainActivity.ACCOUNT_MODAL_MODE_VISIBLE_ROOT);
			}
		});
		
		saveEditAccountButton = (Button)ret.findViewById(R.id.SaveButton);
		saveEditAccountButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    saveUpdatedAccountData();
			}
		});
		
		// The spinner shows names from countries while the listener indexes country_codes by the
		// same position, so the two arrays must match in order and length or the wrong code is
		// stored or the lookup throws.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mActivity, R.array.countries, R.layout.custom_spinner_dropdown);
		countrySpinner.setAdapter(adapter);
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(
					AdapterView<?> parent, View view, int pos, long id) {
				
				String[] countryCodes = mActivity.getResources().getStringArray(R.array.country_codes);
				selectedCountryCode = countryCodes[pos];
			}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// States use the same parallel-array scheme, with state names displayed and state_abbr
		// providing the stored code.
		ArrayAdapter<CharSequence> stateadapter = ArrayAdapter.createFromResource(mActivity, R.array.states, R.layout.custom_spinner_dropdown);
		stateSpinner.setAdapter(stateadapter);
		stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(
					AdapterView<?> parent, View view, int pos, long id) {
				
				String[] stateAbbrs = mActivity.getResources().getStringArray(R.array.state_abbr);
				selectedStateCode = stateAbbrs[pos];
			}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		return ret;
	}
	
	
	/**
	 * Shows or dismisses the modal loading dialog, which blocks the form during a save.
	 */
	private void setLoadingAndUpdateUI(boolean isLoading){
		if(isLoading){
			loadingDialog.show();
		}else{
			loadingDialog.dismiss();
		}
	}
	
//	Asks the controller to fetch the user's account info.
	public void getUserAccountData(){
		// Failures are only printed, so a caller gets no sign that the fetch did not start.
		try {
			mActivity.getSlingshotControllerInstance().fetchAccountInfo(mActivity.getSlingshotControllerInstance());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends nothing unless validateFields passes; the map uses the server field names plus the
	 * controller's auth token under login_token.
	 */
	public void saveUpdatedAccountData(){
		
		if(validateFields()){
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("first_name", firstNameEditText.getText().toString());
			params.put("last_name", lastNameEditText.getText().toString());
			params.put("email", emailEditText.getText().toString());
			params.put("country", selectedCountryCode);
			params.put("city", cityEditText.getText().toString());
			params.put("state", selectedStateCode);
			params.put("phone", phoneEditText.getText().toString());
			params.put("login_token", mActivity.getSlingshotControllerInstance().auth_token);
			
			// The dialog is shown before the network check, so the offline branch must dismiss it
			// again.
			setLoadingAndUpdateUI(true);
			
			// The edit request is sent only when the controller reports the network online.
			// Otherwise the loading dialog closes and the user sees the no-network message.
			if (!SlingShotController.getInstance(mActivity).isNetworkOnline()) {
				setLoadingAndUpdateUI(false);
				mActivity.buildAndDisplaySimpleNotificationDialog(getResources().getString(R.string.error_no_network_connection));

			}else{
			// Only didSuccessfullyUpdateAccountData in this class closes the loading dialog after
			// this async call.
			mActivity.getSlingshotControllerInstance().editAccountAsync(params);
			}
			
		}
		
	}
	

	
	/**
	 * Success callback for the edit request: closes the dialog and returns the account modal to
	 * its root view.
	 */
	public void didSuccessfullyUpdateAccountData(JSONObject results){
		
		setLoadingAndUpdateUI(false);
		mActivity.toggleAccountModal(MainActivity.ACCOUNT_MODAL_MODE_VISIBLE_ROOT);
		
	}

	/**
	 * After an upload, the avatar is redrawn through the same path as a finished download.
	 */
	public void didSucessfullyUpdateAvatar(){
		getImage();
	}
	/**
	 * A worker thread chooses the drawable and sets the view's maximum size, then posts the
	 * progress hiding and the cropped image to the UI thread. Exceptions inside the thread are
	 * only printed; the outer catch covers just creating and starting it.
	 */
	public void getImage(){
		
		try{
			Thread t = new Thread(){
				public void run(){
        	 try {
        		 
        		 final Drawable avatarDrawable;
        		 
        		 if(mActivity.getSlingshotControllerInstance().getAppUser().avatarDrawable == null){
        			 avatarDrawable = mActivity.getResources().getDrawable(R.drawable.default_avatar);
        		 }else{
        			 avatarDrawable = mActivity.getSlingshotControllerInstance().getAppUser().avatarDrawable;
        		 }
        		 
         		 avatar.setMaxWidth(avatarDrawable.getIntrinsicWidth());
				 avatar.setMaxHeight(avatarDrawable.getIntrinsicHeight());
        		 
        		
             		mActivity.runOnUiThread(new Runnable() {
                 	      public void run() {
                 	    	 	//hide loading
                 	    	 	toggleAvatarLoading(false);
                 	    	 
	                       	 	avatar.setImageDrawable(new BitmapDrawable(SSAvatarCrop.ellipseCropDrawable(avatarDrawable)));
                       	 	
                      }
                     });
      			
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
    };
    t.start();
		}catch(Exception e1){
			Log.e("SlingShot", e1.getMessage());
		}
	}
	
	/**
	 * true shows the avatar progress spinner and false removes it from the layout with GONE.
	 */
	public void toggleAvatarLoading(boolean loading){
		if(loading){
			avatarUploadingProgress.setVisibility(View.VISIBLE);
		}else{
			avatarUploadingProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * SSUser avatar callback; it reuses getImage so downloads and uploads refresh the view the
	 * same way.
	 */
	@Override
	public void userAvatarDownloadCompete() {
		getImage();
	}
	

	/**
	 * Re-runs a validator on every text change so each field's state follows the typing; the email
	 * watcher checks only that text is present, and the format is checked at save time.
	 */
	private void setFieldValidators(){
		firstNameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				EditTextValidator.hasText(firstNameEditText);
			}
		});
		lastNameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				EditTextValidator.hasText(lastNameEditText);
			}
		});
		emailEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				EditTextValidator.hasText(emailEditText);
			}
		});
	}

	/**
	 * Checks run in order and stop at the first failure. The null check sits inside the
	 * parentheses and the length check outside, but because && evaluates left to right, a null
	 * code makes the left side false and length() is never called. City, phone and state are not
	 * checked.
	 */
	private boolean validateFields() {
		return (	EditTextValidator.hasText(firstNameEditText)
				&&	EditTextValidator.hasText(lastNameEditText)
				&& 	EditTextValidator.isEmailAddress(emailEditText, true) 
				&& selectedCountryCode!= null)
				&& selectedCountryCode.length()!= 0;
	}
	
	/**
	 * Selecting position 0 on each spinner lets their listeners store the first codes of the
	 * country and state arrays, and the avatar view is left with no drawable.
	 */
	public void clearFields(){
		firstNameEditText.setText("");
		lastNameEditText.setText("");
		emailEditText.setText("");
		cityEditText.setText("");
		phoneEditText.setText("");
		countrySpinner.setSelection(0);
		stateSpinner.setSelection(0);
		avatar.setImageDrawable(null);
	}
}
