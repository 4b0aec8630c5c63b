package com.solrito.slingshot;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide registry of the app's screens by key. Showing a screen makes its key current; the
 * screen it replaced can be kept on the back stack, newest first.
 */
public class NPKNFragmentManager {

	private static NPKNFragmentManager instance = null;

	private FragmentManager fm;
	private HashMap<String, Fragment> fragments = new HashMap<String, Fragment>();

	public String currentFragmentKey = "";
	public List<String> hackyFreakingBackstack = new ArrayList<String>();

	public static NPKNFragmentManager getInstance() {
		if (instance == null) {
			instance = new NPKNFragmentManager();
		}
		return instance;
	}

	/**
	 * A new activity brings a new fragment manager, so the screens registered before are dropped.
	 */
	public void init(FragmentManager fm) {
		this.fm = fm;
		fragments.clear();
		hackyFreakingBackstack.clear();
		currentFragmentKey = "";
	}

	public void addFragment(Fragment fragment, String key) {
		fragments.put(key, fragment);
	}

	public Fragment getFragment(String key) {
		return fragments.get(key);
	}

	public void showFragment(String key) {
		commit(fm.beginTransaction().show(fragments.get(key)));
		currentFragmentKey = key;
	}

	public void hideFragment(String key) {
		commit(fm.beginTransaction().hide(fragments.get(key)));
	}

	public void showFragmentHideOthers(String key) {
		showFragmentHideOthers(key, false);
	}

	/**
	 * With addToBackStack the screen shown so far goes to the front of the back stack; without it,
	 * the shown key leaves the back stack.
	 */
	public void showFragmentHideOthers(String key, boolean addToBackStack) {
		if (addToBackStack) {
			if (currentFragmentKey.length() > 0 && !currentFragmentKey.equals(key)) {
				hackyFreakingBackstack.add(0, currentFragmentKey);
			}
		} else {
			hackyFreakingBackstack.remove(key);
		}
		FragmentTransaction ft = fm.beginTransaction();
		for (String k : fragments.keySet()) {
			if (k.equals(key)) {
				ft.show(fragments.get(k));
			} else {
				ft.hide(fragments.get(k));
			}
		}
		currentFragmentKey = key;
		commit(ft);
	}

	private void commit(FragmentTransaction ft) {
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();
	}
}
