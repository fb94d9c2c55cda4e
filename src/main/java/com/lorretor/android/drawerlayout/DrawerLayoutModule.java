package com.lorretor.android.drawerlayout;

import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Runs an activity's navigation drawer: the drawer toggle, the drawer lock, and the fragments of
 * the activity's containers. When the drawer opens or closes, the fragment shown in the content
 * container and the one in the menu container are told through {@link ActionBarListener}, and
 * the options menu is rebuilt.
 */
public class DrawerLayoutModule implements DrawerLayout.DrawerListener {

	/**
	 * A fragment that sets up the action bar for itself when the drawer opens or closes.
	 */
	public interface ActionBarListener {
		void actionBarForFragment(boolean isOpen);
	}

	private final FragmentActivity mActivity;
	private final DrawerLayout mDrawerLayout;
	private final ActionBarDrawerToggle mToggle;
	private final int mContentContainerId;
	private final int mMenuContainerId;

	/**
	 * @param contentContainerId container of the screens' fragments
	 * @param menuContainerId    container, inside the drawer, of the menu fragment
	 * @param drawerImageRes     drawer indicator drawable; openDescRes and closeDescRes are its
	 *                           content descriptions (string resources)
	 */
	public DrawerLayoutModule(FragmentActivity activity, DrawerLayout drawerLayout, int contentContainerId, int menuContainerId,
							  int drawerImageRes, int openDescRes, int closeDescRes) {
		mActivity = activity;
		mDrawerLayout = drawerLayout;
		mContentContainerId = contentContainerId;
		mMenuContainerId = menuContainerId;
		mToggle = new ActionBarDrawerToggle(activity, drawerLayout, drawerImageRes, openDescRes, closeDescRes);
		drawerLayout.setDrawerListener(this);
	}

	public ActionBarDrawerToggle getToggle() {
		return mToggle;
	}

	/**
	 * A locked drawer stays closed and does not open on a swipe.
	 */
	public void setLocked(boolean locked) {
		mDrawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * Shows a new instance of the fragment class, with the arguments, in the container under the
	 * tag; with backStack the replacement is added to the back stack under the tag.
	 */
	public void replaceFragment(Class fragmentClass, Bundle args, boolean backStack, int containerId, String tag) {
		replaceFragment(Fragment.instantiate(mActivity, fragmentClass.getName(), args), backStack, containerId, tag, false);
	}

	/**
	 * Shows the fragment in the container under the tag. With check, nothing is replaced while a
	 * fragment with that tag is already there.
	 */
	public void replaceFragment(Fragment fragment, boolean backStack, int containerId, String tag, boolean check) {
		FragmentManager manager = mActivity.getSupportFragmentManager();
		if (check && manager.findFragmentByTag(tag) != null) {
			return;
		}
		FragmentTransaction transaction = manager.beginTransaction().replace(containerId, fragment, tag);
		if (backStack) {
			transaction.addToBackStack(tag);
		}
		transaction.commit();
	}

	/**
	 * Pops the whole back stack, then replaces as {@link #replaceFragment(Class, Bundle, boolean, int, String)}.
	 */
	public void clearStackAndReplaceFragment(Class fragmentClass, Bundle args, boolean backStack, int containerId, String tag) {
		mActivity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		replaceFragment(fragmentClass, args, backStack, containerId, tag);
	}

	private void notifyFragments(boolean isOpen) {
		FragmentManager manager = mActivity.getSupportFragmentManager();
		for (int id : new int[]{mContentContainerId, mMenuContainerId}) {
			Fragment fragment = manager.findFragmentById(id);
			if (fragment instanceof ActionBarListener) {
				((ActionBarListener) fragment).actionBarForFragment(isOpen);
			}
		}
		mActivity.supportInvalidateOptionsMenu();
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		mToggle.onDrawerOpened(drawerView);
		notifyFragments(true);
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		mToggle.onDrawerClosed(drawerView);
		notifyFragments(false);
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		mToggle.onDrawerSlide(drawerView, slideOffset);
	}

	@Override
	public void onDrawerStateChanged(int newState) {
		mToggle.onDrawerStateChanged(newState);
	}
}
