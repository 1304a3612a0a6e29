package com.lorbenor.play.music.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

/**
 * Wraps the support FragmentManager for one container id, which every add targets.
 */
public class FragmentTransactionHelper {

	private FragmentManager fragmentManager;
	private FragmentActivity activity;
	private int containerId;
	private static String TAG = "FragmentTransactionHelper";

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            the running activity
	 * @param containerId
	 *            the id of the container opened in the layout as base. e.g.
	 *            "<FrameLayout layout=... id=@+id/xy" />
	 */
	public FragmentTransactionHelper(FragmentActivity activity, int containerId) {
		this.activity = activity;
		this.containerId = containerId;
		this.fragmentManager = activity.getSupportFragmentManager();
	}

	/**
	 * Adds a fragment to the view.
	 * 
	 * @param fragment
	 *            - the fragment to be added
	 * @param addToBackStack
	 *            - whether the transaction is added to the back stack
	 */
	public void addFragment(Fragment fragment, boolean addToBackStack) {
		// Exceptions from committing, such as after the state is saved, are logged and the
		// transaction is dropped.
		try {
			if (activity.getSupportFragmentManager() != null) {
				if (addToBackStack) {
					fragmentManager.beginTransaction()
							.add(containerId, fragment).addToBackStack(null)
							.commit();
				} else {
					Log.i(TAG, "addFragmentToView - not stack");
					fragmentManager.beginTransaction()
							.add(containerId, fragment).commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the topmost fragment in the back stack. Note: only fragments
	 * which were added with addFragment and the back stack flag!
	 */
	public void popFragment() {
		try {
			if (activity.getSupportFragmentManager() != null) {
				// Popping only happens when the back stack has entries; fragments added without
				// the back-stack flag cannot be removed here.
				if (fragmentManager.getBackStackEntryCount() > 0) {
					fragmentManager.popBackStack();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
