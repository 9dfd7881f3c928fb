/*
 * Tests GCM registration at the first start and the settings screen. The widget background
 * preference must exist, the interval's summary must follow its value, and unticking or ticking
 * the notification box must remove or add the stored id on the server.
 */
package com.gardanor.meteobellaria;

import static com.gardanor.meteobellaria.StartApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** Opens the app and waits for the first tab's download, which runs after the registration. */
	private MainActivity start() throws InterruptedException {
		MainActivity activity = open(new Intent(Intent.ACTION_MAIN));
		DataLiveFragment live = (DataLiveFragment) activity.mAdapter.mPrimary;
		// Waits until the live tab's progress dialog exists and has closed; that download runs
		// after the registration, so the id is stored by then.
		settle(() -> live.pDialog != null && !live.pDialog.isShowing());
		return activity;
	}

	@Test
	public void theFirstStartRegistersWithGcmAndLaterStartsKeepTheId() throws Exception {
		start();
		String id = prefs.getString(SettingsActivity.PROPERTY_REG_ID, "");
		assertTrue(id.length() > 0);
		// A second start finds the id already stored, so the id must stay the same.
		start();
		assertEquals(id, prefs.getString(SettingsActivity.PROPERTY_REG_ID, ""));
	}

	@Test
	public void settingsShowTheIntervalAndSwitchNotificationsOnTheServer() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity main = start();
		String id = prefs.getString(SettingsActivity.PROPERTY_REG_ID, "");
		// Registers the stored id on the server first, so that turning notifications off has an
		// entry to remove.
		new ServiceHandler().makeServiceCall("https://apps-server.example/weather/gcm_register.php", 2, Arrays.<NameValuePair>asList(
				new BasicNameValuePair("action", "attiva_notifiche"), new BasicNameValuePair("regId", id)));

		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertNotNull(settings.findPreference(SettingsActivity.KEY_PREF_SYNC_WIDGET_BACKGROUND));

		ListPreference interval = (ListPreference) settings.findPreference(SettingsActivity.KEY_PREF_INTERVAL_WIDGET_UPDATE);
		interval.setValue("30");
		// The summary shows the chosen value followed by "minuti".
		assertEquals("30 minuti", interval.getSummary());

		CheckBoxPreference sync = (CheckBoxPreference) settings.findPreference(SettingsActivity.KEY_PREF_SYNC_NOTIFICATION);
		sync.setChecked(false);
		// Waits for the server to drop the id after the box is unticked, because that call
		// completes asynchronously.
		settle(() -> servers.registeredIds().isEmpty());
		assertTrue(servers.registeredIds().isEmpty());
		sync.setChecked(true);
		settle(() -> servers.registeredIds().contains(id));
		// Ticking the box again registers the id once, not twice. checkParams records that call's
		// parameters, with a null simId.
		assertEquals(1, servers.registeredIds().size());
		assertTrue(servers.registeredIds().contains(id));
		assertEquals(Arrays.<NameValuePair>asList(new BasicNameValuePair("action", "attiva_notifiche"),
				new BasicNameValuePair("regId", id), new BasicNameValuePair("simId", null)), settings.checkParams);

		shadowOf(settings).clickMenuItem(android.R.id.home);
		// The up button finishes the screen, and the screen's parent activity is MainActivity.
		assertTrue(settings.isFinishing());
		assertEquals(MainActivity.class.getName(), settings.getParentActivityIntent().getComponent().getClassName());
	}
}
