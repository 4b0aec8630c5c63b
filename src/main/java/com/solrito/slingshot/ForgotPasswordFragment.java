/*
 * Asks for an email address and requests a password-reset email for it. Each time the fragment is
 * shown, it plays an entry animation, focuses the email box and asks for the soft keyboard. The
 * reset button checks that the box has text and that the network is up, then hands the address to
 * the controller's async call. The reply goes to handleForgotPasswordResults, which confirms with
 * a dialog whose OK returns to the login screen.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.solrito.slingshot.network.SlingShotController;
import com.solrito.slingshot.utils.EditTextValidator;

import java.util.HashMap;

import org.json.JSONObject;

public class ForgotPasswordFragment extends NPKNBaseFragment{

	MainActivity mActivity;
	
	private RelativeLayout resetPasswordBtn;
	private EditText emailEditText;
	 
	private AlertDialog.Builder alertDialog;
	
	/**
	 * Loaded once in onAttach and replayed on every show.
	 */
	Animation inAnimation;
	
	@Override
    public void onHiddenChanged(boolean hidden) 
	{
		
    	if(!hidden)
    	{
    		getView().startAnimation(inAnimation);
    		
    		emailEditText.requestFocus();
    		 
    		this.focusEmailAndDisplayKeyboard();
    	}
    	super.onHiddenChanged(hidden);
    }
	@Override
    public void onAttach(Activity activity)
    {
    	// The host must be a MainActivity, or this cast throws ClassCastException.
    	mActivity = (MainActivity) activity;
    	
    	inAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.incoming_with_fade);
    	
    	super.onAttach(activity);
    }
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    		View ret = inflater.inflate(R.layout.forgot_password_fragment, container, false);
    		
    	this.emailEditText  = (EditText) ret.findViewById(R.id.EmailEditText);
    	 
       
        this.resetPasswordBtn = (RelativeLayout) ret.findViewById(R.id.ResetPasswordBtn);
        this.resetPasswordBtn.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				sendForgotPasswordEmail();
			}
        });

        return ret;
	}
	
	private void sendForgotPasswordEmail()
	{
		if(validateFields())
		{
			// The only parameter sent is the email text as typed.
			HashMap<String, String> params = new HashMap<String, String>();
			
			params.put("email", emailEditText.getText().toString());
			
			if(!SlingShotController.getInstance(mActivity).isNetworkOnline()) // Device Is Not Connected To The Internet
			{
				mActivity.buildAndDisplaySimpleNotificationDialog(this.getResources().getString(R.string.error_no_network_connection));
			}
			else //Device Is Connected To The Internet
			{
				mActivity.getSlingshotControllerInstance().sendPasswordResetAsync(params);
			}
		}
	}

	public void handleForgotPasswordResults(JSONObject results)
	{
		// The results are not read; any reply shows the same confirmation.
		buildResetPasswordEmailSentDialog();
	}
	
	public void prepopulateEmailField(String email)
	{
		// Needs onCreateView to have run, since emailEditText is assigned there.
		emailEditText.setText(email);
	}
	
	private boolean validateFields()
	{
		return EditTextValidator.hasText(emailEditText);
	}
	
	private void buildResetPasswordEmailSentDialog()
	{
		alertDialog = new AlertDialog.Builder(mActivity);
		alertDialog.setMessage("A password request email will be sent momentarily");
		alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				mActivity.npknfm.showFragmentHideOthers("login");
			}
		});
		alertDialog.create();
		alertDialog.show();
	}
	
	 private void focusEmailAndDisplayKeyboard()
	 {
		 InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT marks the request as not made directly by the user, so the system may
		// decline to show the keyboard.
		imm.showSoftInput(emailEditText, InputMethodManager.SHOW_IMPLICIT);
	 }

	
}
