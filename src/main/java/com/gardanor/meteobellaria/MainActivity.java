/*
 * Hosts the tabs in a ViewPager whose TabsAdapter creates one fragment per page and keeps the one
 * on screen in mPrimary. onCreate picks the starting tab from the launching intent's action. When
 * no GCM registration id is stored yet, it registers in the background. The refresh menu item
 * forwards to the refresh method of whichever fragment mPrimary holds.
 */
package com.gardanor.meteobellaria;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * The four tabs (live data, forecast, alerts, webcams) in a ViewPager, with refresh and settings
 * in the options menu. The actions AperturaTabPrevisione and AperturaTabAllerta, set by
 * GcmIntentService, open the forecast and the alerts tab.
 */
public class MainActivity extends FragmentActivity {

	// Numero di progetto GCM usato per la registrazione
	private static final String SENDER_ID = "000000000000";

	/**
	 * Page positions; they must match the order in getItem and in titles, because both the pager
	 * and the tests use them to pick a tab.
	 */
	static final int TAB_PREVISIONI = 1;
	static final int TAB_ALLERTE = 2;

	ViewPager mViewPager;
	TabsAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mAdapter = new TabsAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mAdapter);

		// Any other action, such as the launcher's MAIN, leaves the pager on position 0, the live
		// data.
		String action = getIntent().getAction();
		if ("AperturaTabPrevisione".equals(action)) {
			mViewPager.setCurrentItem(TAB_PREVISIONI);
		} else if ("AperturaTabAllerta".equals(action)) {
			mViewPager.setCurrentItem(TAB_ALLERTE);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty stored id means no registration has succeeded yet, so each start retries until
		// one does; once the id is stored, later starts skip this.
		if (prefs.getString(SettingsActivity.PROPERTY_REG_ID, "").length() == 0) {
			new RegisterGcmTask().execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh) {
			// mPrimary is null until the first finishUpdate finds an attached fragment; in that
			// case no branch matches, yet the click is still consumed.
			Fragment current = mAdapter.mPrimary;
			if (current instanceof DataLiveFragment) {
				((DataLiveFragment) current).refresh();
			} else if (current instanceof PrevisioniFragment) {
				((PrevisioniFragment) current).refresh();
			} else if (current instanceof AllerteFragment) {
				((AllerteFragment) current).refresh();
			} else if (current instanceof WebcamFragment) {
				((WebcamFragment) current).refresh();
			}
			return true;
		} else if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * FragmentPagerAdapter calls setPrimaryItem before finishUpdate commits the fragments, while
	 * getActivity() is still null in their setUserVisibleHint. The primary item is therefore
	 * passed on from finishUpdate, once the fragment is attached.
	 */
	class TabsAdapter extends FragmentPagerAdapter {
		/**
		 * String resources for the page titles; the array's length sets getCount, so a new tab
		 * needs an entry here and a case in getItem.
		 */
		private final int[] titles = { R.string.tab_dati_live, R.string.tab_previsioni, R.string.tab_allerte, R.string.tab_webcam };
		/**
		 * The fragment the pager last reported as primary, held until finishUpdate finds it
		 * attached.
		 */
		private Fragment mPending;
		private int mPendingPosition;
		Fragment mPrimary;

		TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new DataLiveFragment();
			case TAB_PREVISIONI:
				return new PrevisioniFragment();
			case TAB_ALLERTE:
				return new AllerteFragment();
			default:
				return new WebcamFragment();
			}
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(titles[position]);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// The call is only recorded here; calling super now would reach the fragment's
			// setUserVisibleHint before the fragment is attached.
			mPending = (Fragment) object;
			mPendingPosition = position;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// super.finishUpdate commits the pending fragment transaction, and that commit is what
			// attaches newly created fragments.
			super.finishUpdate(container);
			// If the fragment is still not added, mPending is kept and the next finishUpdate tries
			// again, unless setPrimaryItem replaces it first.
			if (mPending != null && mPending.isAdded()) {
				Fragment fragment = mPending;
				mPending = null;
				super.setPrimaryItem(container, mPendingPosition, fragment);
				mPrimary = fragment;
			}
		}
	}

	/**
	 * Registers with GCM and stores the id that SettingsActivity sends to the server.
	 */
	private class RegisterGcmTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// This runs off the main thread because register blocks on the network. On
				// IOException nothing is stored, so the still empty id makes the next onCreate try
				// again.
				String regid = GoogleCloudMessaging.getInstance(MainActivity.this).register(SENDER_ID);
				PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
						.putString(SettingsActivity.PROPERTY_REG_ID, regid).commit();
			} catch (IOException e) {
			}
			return null;
		}
	}
}
