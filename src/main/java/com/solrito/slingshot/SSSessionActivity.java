/*
 * Declares an Activity with no behaviour of its own.
 */
package com.solrito.slingshot;

import android.app.Activity;

public class SSSessionActivity extends Activity {

}
