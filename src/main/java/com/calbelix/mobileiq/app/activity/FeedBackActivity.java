/*
 * Runs the feedback flow in one container by hiding and showing three fragments instead of
 * replacing them, so each keeps its state. Fragments are tagged with their class names. This lets
 * initFragments find them again after recreation, and lets switchFragment add a fragment under
 * that same tag the first time it is shown. Back presses go to whichever of the history or detail
 * fragments is visible, and the activity finishes otherwise.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.FeedbackDetailFragment;
import com.calbelix.mobileiq.app.fragment.FeedbackFragment;
import com.calbelix.mobileiq.app.fragment.FeedbackHistoryFragment;
import com.calbelix.mobileiq.sdk.IManager;

public class FeedBackActivity extends BaseActivity {
	private static String TAG = FeedBackActivity.class.getSimpleName();
	private FeedbackDetailFragment detailFragment;
	private FeedbackFragment feedbackFragment;
	private FeedbackHistoryFragment historyFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature is requested before setContentView, because it must be set before any
		// content is added to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.fragment_content_activity);
		MobileIQApplication.getInstance().activities.add(this);

		setupViews();
		initFragments();
	}

	/**
	 * All three fragments are built up front, or taken back by tag after recreation, but only
	 * feedbackFragment is added. The others are added on first switchFragment, and the getters
	 * return these same instances.
	 */
	private void initFragments() {
		feedbackFragment = (FeedbackFragment) getFragmentManager().findFragmentByTag(FeedbackFragment.class.getName());
		historyFragment = (FeedbackHistoryFragment) getFragmentManager().findFragmentByTag(FeedbackHistoryFragment.class.getName());
		detailFragment = (FeedbackDetailFragment) getFragmentManager().findFragmentByTag(FeedbackDetailFragment.class.getName());
		if (historyFragment == null) historyFragment = new FeedbackHistoryFragment();
		if (detailFragment == null) detailFragment = new FeedbackDetailFragment();
		if (feedbackFragment == null) {
			feedbackFragment = new FeedbackFragment();
			getFragmentManager().beginTransaction().add(R.id.content_view_container, feedbackFragment, FeedbackFragment.class.getName()).commit();
		}
		IManager.ManagerHolder.requireInstance().validateEnvironment();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MobileIQApplication.getInstance().activities.remove(this);
	}

	@Override
	public void onBackPressed() {
		// History is checked before detail, so if both were visible the history fragment would
		// handle the key.
		if (historyFragment.isVisible()) {
			historyFragment.handleBack();
		} else if (detailFragment.isVisible()) {
			detailFragment.goBackToActivity();
		} else {
			finish();
		}
	}

	public void switchFragment(Fragment from, Fragment to) {
		// A fragment that is already added is only revealed. Otherwise it is added with its class
		// name as the tag, which is the key initFragments uses to recover it after recreation.
		if (to.isAdded()) {
			getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).hide(from)
					.show(to).commit();
		} else {
			getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).hide(from)
					.add(R.id.content_view_container, to, to.getClass().getName()).commit();
		}

	}

	private void setupViews() {
	}

	public Fragment getFeedbackFragment() {
		return feedbackFragment;
	}

	public Fragment getHistoryFragment() {
		return historyFragment;
	}

	public Fragment getDetailFragment() {
		return detailFragment;
	}

}
