/*
 * Checks that a launcher start shows four tabs, the last titled "Webcam", with the live data tab
 * current, marked visible and showing its grid.
 */
package com.gardanor.meteobellaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;

public class MainActivityTest extends AppTest {

	@Test
	public void opensWithFourTabsOnTheLiveData() {
		MainActivity activity = open(new Intent(Intent.ACTION_MAIN));

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("Webcam", pager.getAdapter().getPageTitle(3));
		assertEquals(0, pager.getCurrentItem());
		DataLiveFragment live = (DataLiveFragment) activity.mAdapter.mPrimary;
		// This holds only if TabsAdapter passed the attached fragment on as primary in
		// finishUpdate.
		assertTrue(live.getUserVisibleHint());
		assertTrue(live.rootView.findViewById(R.id.gridViewDatiLive).isShown());
	}
}
