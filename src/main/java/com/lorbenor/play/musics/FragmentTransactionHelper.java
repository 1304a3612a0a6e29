/*
 * Wraps a FragmentActivity's support FragmentManager and one container view id, so callers can
 * add, replace or pop fragments with a single call. The manager is fetched once in the constructor
 * and reused. Each method commits its own transaction and catches every exception, so a failed
 * transaction is only printed and the caller gets no signal.
 */
package com.lorbenor.play.musics;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

public class FragmentTransactionHelper {
	private static String logTag = "FragmentTransactionHelper";
	private FragmentActivity activity;
	private int containerId;
	private FragmentManager fragmentManager;

	public FragmentTransactionHelper(FragmentActivity activity, int containerId) {
		this.activity = activity;
		this.containerId = containerId;
		this.fragmentManager = activity.getSupportFragmentManager();
	}

	/**
	 * Adds a Fragment to the container view.
	 * 
	 * @param fragment
	 *            : The Fragment to display in the container.
	 */
	public void addFragment(Fragment fragment, boolean addToStack) {
		try {
			if (activity.getSupportFragmentManager() != null) {
				if (addToStack) {
					// addToBackStack(null) lets back navigation or popBackStack undo this add; the
					// other branch cannot be undone that way.
					fragmentManager.beginTransaction().add(containerId, fragment).addToBackStack(null).commit();
				} else {
					Log.i(logTag, "addFragmentToView - not stack");
					fragmentManager.beginTransaction().add(containerId, fragment).commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the Fragment in the container view by another Fragment.
	 * 
	 * @param fragment
	 *            : The Fragment to display in the container.
	 */
	public void replaceFragment(Fragment fragment, boolean addToStack) {
		try {
			if (activity.getSupportFragmentManager() != null) {
				if (addToStack) {
					// Replace removes the fragments currently in containerId before adding the new
					// one. With the back stack, popping brings them back.
					fragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commit();
				} else {
					Log.i(logTag, "addFragmentToView - not stack");
					fragmentManager.beginTransaction().replace(containerId, fragment).commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void popBackStack() {
		try {
			if (activity.getSupportFragmentManager() != null) {
				// Popping is skipped when the back stack is empty. FragmentManager.popBackStack
				// itself runs asynchronously.
				if (fragmentManager.getBackStackEntryCount() > 0) {
					fragmentManager.popBackStack();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
