/*
 * Inflates the join_session_results layout and returns it as is; no views in it are looked up or
 * wired here.
 */
package com.solrito.slingshot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class JoinSessionResultsFragment extends NPKNBaseFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedStateInstance) 
	{
		View ret = inflater.inflate(R.layout.join_session_results, container, false);



		return ret;
	}
}
