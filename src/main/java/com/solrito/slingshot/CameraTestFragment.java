/*
 * Provides a fragment whose view is just the inflated camera_test layout, with no listeners, state
 * or further setup.
 */
package com.solrito.slingshot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CameraTestFragment extends NPKNBaseFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.camera_test, container, false);
		}
}
