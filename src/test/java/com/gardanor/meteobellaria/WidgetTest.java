/*
 * Robolectric tests of the home-screen widget: adding it schedules one repeating alarm, and firing
 * that alarm starts UpdateWidgetService21, which downloads the station and conditions data and
 * fills the widget's views. Each test follows the same order: put the data, add the widget, fire
 * the alarm, then idle the main looper so the results reach the views. Background tasks run
 * inline, so the state before idling is the in-progress spinner. The alarm and widget managers
 * come from the Robolectric application, and fireAlarm keeps the service it built in a field for
 * later checks.
 */
package com.gardanor.meteobellaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class WidgetTest extends AppTest {

	private static final String STATION = "weather-station.example/stazione1/realtime.txt";
	private static final String CONDITIONS = "conditions.example/get_wu_conditions.php/rimini.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	/**
	 * Set by fireAlarm; the first fill test reads it to check that the service stopped itself.
	 */
	private UpdateWidgetService21 service;

	@Before
	public void runBackgroundTasksAtOnce() {
		// Each download then ends before its result reaches the main looper, so the spinner shows.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static String conditions(String icon, String hour) {
		// With sunrise at 7:30 and sunset at 16:40, a current hour of "10" is daytime, so the icon
		// "clear" shows the day drawables clear_d and bg_widget_clear_d.
		return "{\"icon\": \"" + icon + "\", \"current_hour\": \"" + hour + "\", \"sunrise_hour\": \"7\", \"sunrise_minute\": \"30\","
				+ " \"sunset_hour\": \"16\", \"sunset_minute\": \"40\", \"moon_age\": \"6\", \"moon_phase\": \"Crescente\"}";
	}

	/** Adds the widget to the home screen and gives its view. */
	private View addWidget() {
		// createWidget gives a new widget id for the provider and layout, and getViewFor gives the
		// view that later updates of that id redraw.
		return shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(WeatherWidgetProvider.class, R.layout.widget_layout21));
	}

	/** Fires the widget's alarm and starts the service that it asks for, up to its downloads. */
	private void fireAlarm() {
		// Takes the first alarm, which relies on adding the widget having scheduled exactly one.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
		shadowOf(alarms).fireAlarm(alarm);
		// Robolectric records a started service without running it, so the test builds it and
		// calls onStartCommand itself.
		Intent intent = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(UpdateWidgetService21.class, intent).create().get();
		service.onStartCommand(intent, 0, 1);
	}

	private static void assertVisible(View widget, int shown, int hidden) {
		// The hidden view must be GONE, not INVISIBLE, for the check to pass.
		assertEquals(View.VISIBLE, widget.findViewById(shown).getVisibility());
		assertEquals(View.GONE, widget.findViewById(hidden).getVisibility());
	}

	@Test
	public void addingTheWidgetSetsOneRepeatingAlarmFromTheHourThatStartsTheService() {
		// The interval is kept as a string of minutes: "30" becomes 30 × 60 × 1000 = 1,800,000 ms
		// below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_widget_update", "30").commit();
		addWidget();

		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
		// The first trigger is the top of the current hour, with minutes, seconds and milliseconds
		// all zero.
		Calendar hour = Calendar.getInstance();
		hour.set(Calendar.MINUTE, 0);
		hour.set(Calendar.SECOND, 0);
		hour.set(Calendar.MILLISECOND, 0);
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(hour.getTimeInMillis(), alarm.triggerAtTime);
		assertEquals(30 * 60 * 1000, alarm.interval);
		assertEquals(UpdateWidgetService21.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void theServiceFillsTheWidgetFromTheStationAndTheConditions() throws Exception {
		put(STATION, realtime("12.3", "ENE"));
		put(CONDITIONS, conditions("clear", "10"));
		View widget = addWidget();

		fireAlarm();
		// The downloads have ended but their results are still queued on the main looper, so the
		// spinner is shown instead of the refresh button.
		assertVisible(widget, R.id.progress_widget, R.id.refresh_widget);
		shadowOf(Looper.getMainLooper()).idle();

		assertVisible(widget, R.id.refresh_widget, R.id.progress_widget);
		assertEquals("12.3°", text(widget, R.id.temp));
		assertEquals("78%", text(widget, R.id.hum));
		assertEquals("11.2 km/h", text(widget, R.id.wind));
		assertEquals("ENE", text(widget, R.id.winddir));
		assertEquals(R.drawable.wdir_ene, image(widget, R.id.wdir_img));
		assertEquals("Aggiornato il: 16/12/26 14:30:00", text(widget, R.id.last_update));
		assertEquals(R.drawable.clear_d, image(widget, R.id.actual_img));
		assertEquals(R.drawable.bg_widget_clear_d, image(widget, R.id.background_img));
		// With the weather background on, the clear-day background gives black humidity text,
		// while the temperature stays white.
		assertEquals(Color.BLACK, ((TextView) widget.findViewById(R.id.hum)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) widget.findViewById(R.id.temp)).getCurrentTextColor());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void withTheWeatherBackgroundOffTheWidgetIsPlain() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_sync_widget_background", false).commit();
		put(STATION, realtime("12.3", "ENE"));
		put(CONDITIONS, conditions("clear", "10"));
		View widget = addWidget();

		fireAlarm();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.clear_d, image(widget, R.id.actual_img));
		assertEquals(R.drawable.widget_background, image(widget, R.id.background_img));
		// With the background off, the humidity text stays white on the plain background.
		assertEquals(Color.WHITE, ((TextView) widget.findViewById(R.id.hum)).getCurrentTextColor());
	}

	@Test
	public void failedDownloadsShowTheFallbacksAndTheUnknownIcon() throws Exception {
		// Nothing has been put, so both downloads fail and each field shows the N.D. fallbacks.
		View widget = addWidget();
		fireAlarm();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("N.D.°", text(widget, R.id.temp));
		assertEquals("Aggiornato il: N.D.", text(widget, R.id.last_update));
		assertEquals(R.drawable.unknown, image(widget, R.id.actual_img));
		assertEquals(R.drawable.widget_background, image(widget, R.id.background_img));

		put(STATION, realtime("12.3", "ENE"));
		// Conditions without the sunrise and sunset fields still give the unknown icon and the
		// plain background, while the station data still fills the temperature.
		put(CONDITIONS, "{\"icon\": \"clear\", \"current_hour\": \"10\"}");
		// Fires the same single alarm again and builds a new service.
		fireAlarm();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("12.3°", text(widget, R.id.temp));
		assertEquals(R.drawable.unknown, image(widget, R.id.actual_img));
		assertEquals(R.drawable.widget_background, image(widget, R.id.background_img));
	}

	@Test
	public void refreshRearmsTheAlarmAndTheBackgroundOpensTheApp() throws Exception {
		View widget = addWidget();
		fireAlarm();
		shadowOf(Looper.getMainLooper()).idle();

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_widget_update", "15").commit();
		widget.findViewById(R.id.refresh_widget).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Still one alarm, now 15 × 60 × 1000 = 900,000 ms, so refresh replaced the old alarm
		// rather than adding a second.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(15 * 60 * 1000, shadowOf(alarms).getScheduledAlarms().get(0).interval);

		widget.findViewById(R.id.background_img).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void removingTheLastWidgetCancelsTheAlarmEvenAfterARestart() throws Exception {
		addWidget();
		// A restarted process has lost the provider's static PendingIntent.
		Field service = WeatherWidgetProvider.class.getDeclaredField("service");
		service.setAccessible(true);
		// The field is static, so set takes null as its target.
		service.set(null, null);

		// The broadcast goes straight to the provider, which must now cancel the alarm without its
		// cleared static PendingIntent.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, WeatherWidgetProvider.class)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}
}
