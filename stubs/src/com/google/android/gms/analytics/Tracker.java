/*
 * Stand-in for Google Analytics' Tracker (Play services are not served here): each hit is written
 * to the log under the tag "Analytics", with the screen name last set.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	public static final String TAG = "Analytics";

	private final String propertyId;
	private String screenName;

	Tracker(String propertyId) {
		this.propertyId = propertyId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i(TAG, propertyId + " screen=" + screenName + " " + hit);
	}
}
