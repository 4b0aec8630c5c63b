package com.solrito.slingshot.utils;

import android.util.Patterns;
import android.widget.EditText;

/**
 * Field checks of the forms. Each sets the field's error when the check fails and clears it when
 * it passes.
 */
public class EditTextValidator {

	public static boolean hasText(EditText editText) {
		if (editText.getText().toString().trim().length() == 0) {
			editText.setError("Required");
			return false;
		}
		editText.setError(null);
		return true;
	}

	public static boolean isEmailAddress(EditText editText, boolean required) {
		String text = editText.getText().toString().trim();
		if (text.length() == 0) {
			return required ? hasText(editText) : true;
		}
		if (!Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
			editText.setError("Invalid email address");
			return false;
		}
		editText.setError(null);
		return true;
	}
}
