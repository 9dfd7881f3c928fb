/*
 * Schedules periodic widget refreshes. A system widget update and the manual-refresh broadcast
 * both register a repeating wall-clock alarm that starts UpdateWidgetService21, and disabling the
 * last widget cancels it. The alarm's PendingIntent is kept in a static field shared by all three
 * callbacks.
 */
package com.gardanor.meteobellaria;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class WeatherWidgetProvider extends AppWidgetProvider {
	
	private static PendingIntent service = null;
	public static String WIDGET_UPDATE = "com.gardanor.meteobellaria.WIDGET_MANUAL_UPDATE";
	
   @Override
   public void onEnabled(Context context) {
      super.onEnabled(context);
   }

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

      
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      // The interval is stored as a string of minutes, default "60". "30" gives 1,800,000 ms
      // between runs, and a non-numeric value makes parseInt throw.
      String widget_update_interval = prefs.getString(SettingsActivity.KEY_PREF_INTERVAL_WIDGET_UPDATE, "60");
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      Calendar TIME = Calendar.getInstance();
      // The start of the current hour is already past, so the first alarm is delivered at once.
      // RTC alarms do not wake a sleeping device.
      TIME.set(Calendar.MINUTE,0);
      TIME.set(Calendar.SECOND,0);
      TIME.set(Calendar.MILLISECOND,0);		
      Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetService21.class);
      // FLAG_CANCEL_CURRENT replaces the previous PendingIntent. setRepeating with a matching
      // intent replaces the earlier alarm, so repeated calls keep a single schedule.
      service = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
      /* First run at the start of the current hour */
      alarmManager.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), 1000*60*Integer.parseInt(widget_update_interval), service);
      
   }
   
   @Override
   public void onReceive(Context context, Intent intent) {
      super.onReceive(context, intent);
  
      // A manual refresh reschedules exactly like onUpdate, and the immediate first delivery is
      // what runs the service.
      if(WIDGET_UPDATE.equals(intent.getAction())){
	      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	      String widget_update_interval = prefs.getString(SettingsActivity.KEY_PREF_INTERVAL_WIDGET_UPDATE, "60");
	      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	      Calendar TIME = Calendar.getInstance();
	      TIME.set(Calendar.MINUTE,0);
	      TIME.set(Calendar.SECOND,0);
	      TIME.set(Calendar.MILLISECOND,0);		

	      Intent i = new Intent(context.getApplicationContext(), UpdateWidgetService21.class);
	      service = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
	      alarmManager.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), 1000*60*Integer.parseInt(widget_update_interval), service);
      }
   }
   
   @Override
   public void onDisabled(Context context) {
	  AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	  // The static field is lost when the process is restarted
	  if (service == null) {
	     Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetService21.class);
	     // The PendingIntent is rebuilt from the same service intent and request code 0 used when
	     // scheduling, so cancel can match the alarm.
	     service = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	  }
	  alarmManager.cancel(service);
   }
}
