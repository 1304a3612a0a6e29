/*
 * Base class for the list fragments: onAttach stores the host activity in hostActivity, and
 * onCreateView hands any saved state to restoreState, then inflates getLayoutId and passes the
 * view to initViews. onAttach runs before onCreateView, so initViews can use hostActivity.
 */
package com.lorbenor.play.music.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseListFragment extends Fragment {

	protected abstract int getLayoutId();

	protected abstract void initViews(View rootView);

	protected void restoreState(Bundle savedInstanceState) {

	};

	protected Activity hostActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		View view = inflater.inflate(getLayoutId(), container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = activity;
	}
}
