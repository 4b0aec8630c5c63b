package com.solrito.slingshot;

import android.support.v4.app.Fragment;

/**
 * Common base of the app's screens. NPKNFragmentManager shows and hides them by key.
 */
public class NPKNBaseFragment extends Fragment {

}
