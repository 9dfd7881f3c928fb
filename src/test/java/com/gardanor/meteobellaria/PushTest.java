/*
 * Tests the push path: a GCM broadcast goes through GcmBroadcastReceiver and GcmIntentService to a
 * notification whose intent opens MainActivity on the matching tab. The "tipo" extra picks the
 * notification text and the tab. Deleted and send-error messages must post nothing.
 */
package com.gardanor.meteobellaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

public class PushTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Delivers a GCM message as the system does, then runs the service the receiver starts. */
	private void deliver(String messageType, String tipo) {
		// A receive intent with the app's package as its category; "message_type" is left out when
		// null, which the forecast test relies on.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("tipo", tipo);
		if (messageType != null) {
			message.putExtra("message_type", messageType);
		}
		app.sendBroadcast(message);
		// Runs the pending broadcast, so the receiver has started the service before the test
		// looks it up.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// The wake lock taken by startWakefulService must stay held from the receiver until the
		// service has finished.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
		// The service must release the lock once it has handled the intent.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** Opens the intent of the one notification posted, checking its text. */
	private MainActivity openNotification(String text) {
		// Exactly one notification must exist, so each test delivers a single message that posts
		// one.
		assertEquals(1, shadowOf(notifications).size());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(text, notification.extras.getString(NotificationCompat.EXTRA_TEXT));
		// Launches MainActivity with the intent carried by the notification's PendingIntent, as a
		// tap would.
		return open(shadowOf(notification.contentIntent).getSavedIntent());
	}

	@Test
	public void aForecastMessageOpensTheForecastTab() {
		deliver(null, "previsione");
		MainActivity activity = openNotification("Previsioni aggiornate. Consultale subito!");
		assertEquals(MainActivity.TAB_PREVISIONI, activity.mViewPager.getCurrentItem());
		assertTrue(activity.mAdapter.mPrimary instanceof PrevisioniFragment);
	}

	@Test
	public void anAlertMessageOpensTheAlertsTab() {
		deliver("gcm", "allerta");
		MainActivity activity = openNotification("Attenzione! Emesso nuovo avviso meteo.");
		assertTrue(activity.mAdapter.mPrimary instanceof AllerteFragment);
	}

	@Test
	public void deletedAndSendErrorMessagesPostNoNotification() {
		// Neither of these message types may post a notification, whatever its tipo.
		deliver("deleted_messages", "previsione");
		deliver("send_error", "allerta");
		assertEquals(0, shadowOf(notifications).size());
	}
}
