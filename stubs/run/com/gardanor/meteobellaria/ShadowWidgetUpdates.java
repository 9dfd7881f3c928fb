/*
 * A fix to the host, not to the app: on Android, AppWidgetManager.updateAppWidget(ComponentName,
 * RemoteViews) updates every widget of that provider, as UpdateWidgetService21 relies on, but
 * Robolectric's home screen (ShadowAppWidgetManager) leaves that form out and drops the update.
 * This Robolectric shadow hands it on to the widgets of the provider.
 * robolectric.properties registers it for the tests and the start.
 */
package com.gardanor.meteobellaria;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowWidgetUpdates extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
