package com.gardanor.meteobellaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensWithFourTabsOnTheLiveData() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("Webcam", pager.getAdapter().getPageTitle(3));
		assertEquals(0, pager.getCurrentItem());
		DataLiveFragment live = (DataLiveFragment) activity.mAdapter.mPrimary;
		assertTrue(live.getUserVisibleHint());
		assertTrue(live.rootView.findViewById(R.id.gridViewDatiLive).isShown());
	}
}
