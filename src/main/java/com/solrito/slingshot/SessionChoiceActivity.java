/*
 * Sets up the screen for choosing between joining and creating a session. It installs a custom
 * title bar, puts a gradient and a bundled bold font on the title, and gives both button labels
 * the same font. It also attaches a context menu to the menu icon.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SessionChoiceActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must be requested before setContentView, and the returned flag decides whether the
		// title bar layout is installed.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_session_choice);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title_bar);
		}
		
		TextView title_app_name = (TextView) this.findViewById(R.id.app_title);
		if (title_app_name != null) {
			// The gradient runs diagonally from (0,0) to (280,180) in the text's pixel space, and
			// CLAMP holds the bottom color past that point.
			int titleWidth = 280;
			int titleHeight = 180;

			int topColor = Color.rgb(250, 254, 255);
			int botColor = Color.rgb(194, 245, 252);

			Shader textShader = new LinearGradient(0, 0, titleWidth,
					(float) (titleHeight), new int[] { topColor,
							botColor }, new float[] { 0, 1 }, Shader.TileMode.CLAMP);
			title_app_name.getPaint().setShader(textShader);

		}
		
		// The buttons are RelativeLayouts, as SessionChoiceFragment reads them; the font goes to
		// the label each one holds.
		RelativeLayout btnJoin = (RelativeLayout) this.findViewById(R.id.btn_join_session);
		RelativeLayout btnCreate = (RelativeLayout) this.findViewById(R.id.btn_create_session);
		// Each button's first child must be a TextView, or the casts below throw
		// ClassCastException.
		Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/mavenprobold.ttf");		
		((TextView) btnJoin.getChildAt(0)).setTypeface(font);
		((TextView) btnCreate.getChildAt(0)).setTypeface(font);
		if (title_app_name != null) title_app_name.setTypeface(font);
		
		ImageView settingsMenu = (ImageView) this.findViewById(R.id.menu_button);
		// A long press on the menu icon now raises a context menu for this activity.
		registerForContextMenu(settingsMenu);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return true;
	}
}
