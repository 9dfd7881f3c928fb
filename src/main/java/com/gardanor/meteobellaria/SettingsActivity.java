/*
 * Shows the app's preference screen from R.xml.preferences and reacts to changes only while the
 * activity is in the foreground, because the listener is registered in onResume and removed in
 * onPause. A change to the widget interval rewrites that preference's summary. Toggling the
 * notification preference builds a parameter list with an activate or deactivate action, the
 * stored registration id and the SIM serial. An UpdateGcmTask then posts that list to gcmUrl in
 * the background.
 */
package com.gardanor.meteobellaria;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SettingsActivity extends PreferenceActivity implements
	     SharedPreferences.OnSharedPreferenceChangeListener {
	 
	 /**
	  * These keys must match the keys declared in R.xml.preferences, or onSharedPreferenceChanged
	  * never matches them.
	  */
	 public static final String KEY_PREF_SYNC_NOTIFICATION = "pref_sync";
	 public static final String KEY_PREF_INTERVAL_WIDGET_UPDATE = "pref_widget_update";
	 public static final String KEY_PREF_SYNC_WIDGET_BACKGROUND = "pref_sync_widget_background";
	 public static final String PROPERTY_REG_ID = "registration_id";
	 
	 /**
	  * Replaced with a new list on every toggle; each UpdateGcmTask copies the reference when it
	  * is created.
	  */
	 List<NameValuePair> checkParams = new ArrayList<NameValuePair>();
	 String gcmUrl = "https://apps-server.example/weather/gcm_register.php";
 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  addPreferencesFromResource(R.xml.preferences);
		  // getActionBar only exists from API level 11, so on older devices the home-as-up arrow
		  // is skipped.
		  if (Build.VERSION.SDK_INT >= 11) {
			  getActionBar().setDisplayHomeAsUpEnabled(true);
		  }
	 }
 
	 @Override
	 public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	      String key) {
	  
		  // The stored value is a string. A chosen value of "30" gives the summary "30 minuti".
		  // The summary changes only when the value changes while this screen is open.
		  if (key.equals(KEY_PREF_INTERVAL_WIDGET_UPDATE)) {
		   Preference connectionPref = findPreference(key);
		   // Set summary to be the user-description for the selected value
		   connectionPref.setSummary(sharedPreferences.getString(key, "") + " minuti");
		  }
		  if (key.equals(KEY_PREF_SYNC_NOTIFICATION)) {
			  // If the key is missing, the preference counts as enabled and a registration request
			  // is sent.
			  boolean enabled = sharedPreferences.getBoolean(key, true);
	    	  if (enabled == false){
	    		  unregisterToGcm();  
	    	  }
	    	  else {
	    		  registerToGcm();
	    	  }
		  }
		 
	 }
 
	 @Override
	 public void onResume() {
		  super.onResume();
		  getPreferenceManager().getSharedPreferences()
		    .registerOnSharedPreferenceChangeListener(this);
	 }
 
	 @Override
	 public void onPause() {
	  getPreferenceManager().getSharedPreferences()
	    .unregisterOnSharedPreferenceChangeListener(this);
	  super.onPause();
	 }
	 
	 private void registerToGcm() {
		 	TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    	String simid = tManager.getSimSerialNumber();
	    	// Falls back to an empty string when no registration id has been stored, and the
	    	// request is still sent.
	    	String regid = getPreferenceManager().getSharedPreferences().getString(PROPERTY_REG_ID, "");
	    	checkParams = new ArrayList<NameValuePair>();
	    	checkParams.add(new BasicNameValuePair("action", "attiva_notifiche"));
	    	checkParams.add(new BasicNameValuePair("regId", regid));
	    	checkParams.add(new BasicNameValuePair("simId", simid));
	    	new UpdateGcmTask().execute(gcmUrl);
	 }
	 
	 private void unregisterToGcm() {
		 	TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    	String simid = tManager.getSimSerialNumber();
	    	String regid = getPreferenceManager().getSharedPreferences().getString(PROPERTY_REG_ID, "");
	    	checkParams = new ArrayList<NameValuePair>();
	    	checkParams.add(new BasicNameValuePair("action", "disattiva_notifiche"));
	    	checkParams.add(new BasicNameValuePair("regId", regid));
	    	checkParams.add(new BasicNameValuePair("simId", simid));
	    	new UpdateGcmTask().execute(gcmUrl);
	 }
	 
	 private class UpdateGcmTask extends AsyncTask<String, Void, Void> {
		  /**
		   * The list reference is taken when the task is constructed, so a later toggle that
		   * replaces checkParams cannot alter the parameters of a task that is already queued.
		   */
		  List<NameValuePair> params = checkParams;

	      @Override
	        protected Void doInBackground(String... url) {
	        	
	            // The result of the call is discarded; the user gets no feedback on whether the
	            // server request succeeded.
	            ServiceHandler sh = new ServiceHandler();
	             
	            // Sends this request's parameters to the registration url
	            sh.makeServiceCall(url[0], 2, params);
	            
	            return null;
	        }     

	    }
}
