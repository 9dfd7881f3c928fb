/*
 * Refreshes the home-screen widget once per start. A connectivity check comes first, then a
 * background task shows a progress spinner. It reads the station's space-separated realtime text
 * into a fresh WeatherData, then asks the conditions service for JSON with the icon, hour, sun and
 * moon values. onPostExecute restores the refresh button and passes the filled WeatherData to
 * UpdateWidget. UpdateWidget builds the final view, picks the background and text colours from a
 * preference, wires the refresh and launch taps, pushes the view and stops the service. The data
 * field is written on the background thread and read on the main thread only after doInBackground
 * has returned.
 */
package com.gardanor.meteobellaria;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateWidgetService21 extends Service {
	
   private static final String wu_url = "http://conditions.example/get_wu_conditions.php";
   private static final String station_url = "http://weather-station.example/stazione1/realtime.txt";
   
   /**
    * Sent as the value of the "location" request parameter to the conditions service.
    */
   private static final String TAG_LOCATION = "rimini";
   
   /**
    * Keys read from the JSON object returned by the conditions service.
    */
   private static final String TAG_MOON_AGE = "moon_age";
   private static final String TAG_MOON_PHASE = "moon_phase";
   
   private static final String TAG_SUNRISE_HOUR = "sunrise_hour";
   private static final String TAG_SUNRISE_MINUTE = "sunrise_minute";
   private static final String TAG_SUNSET_HOUR = "sunset_hour";
   private static final String TAG_SUNSET_MINUTE  = "sunset_minute";
   
   private static final String TAG_CURRENT_HOUR = "current_hour";
   private static final String TAG_ICON = "icon";
   
   /**
    * Same action string as WeatherWidgetProvider.WIDGET_UPDATE, whose onReceive checks for it; the
    * refresh button's PendingIntent broadcasts it.
    */
   public static String WIDGET_UPDATE = "com.gardanor.meteobellaria.WIDGET_MANUAL_UPDATE";

   /**
    * Replaced at the start of each background run and read by UpdateWidget once that run has
    * finished.
    */
   WeatherData data;
   
   List<NameValuePair> sendParams = new ArrayList<NameValuePair>();

    public void onCreate() {
      super.onCreate();
    }

    /**
     * Only started, never bound, so binding is refused by returning null.
     */
    public IBinder onBind(Intent intent) {
      return null;
    }
	
    /**
     * Without a connection no task runs and the service stops, so the widget keeps its previous
     * content until the next alarm or refresh tap.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
      ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
      Boolean isInternetPresent = cd.isConnectingToInternet();
      if(isInternetPresent){
      	// The station URL is the task's only argument; the conditions URL is a constant used
      	// inside the task.
      	new DownloadLiveDataTask().execute(station_url);
      } else {
      	stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
    }
	
	     private class DownloadLiveDataTask extends AsyncTask<String, Void, Void> {
		    @Override
		    protected Void doInBackground(String... urls) {
		    	
		       // A new object starts from the "N.D." defaults, so any value the downloads fail to
		       // supply still prints as "N.D." on the widget.
		       data = new WeatherData();
		       ComponentName thisWidget = new ComponentName(UpdateWidgetService21.this, WeatherWidgetProvider.class);
		       AppWidgetManager manager = AppWidgetManager.getInstance(UpdateWidgetService21.this);
		       // The interim view hides the refresh button and shows the spinner. It is a full
		       // update, so the widget shows the layout's own defaults until UpdateWidget pushes
		       // the filled view.
		       RemoteViews view = new RemoteViews(getPackageName(), R.layout.widget_layout21);
		       view.setViewVisibility(R.id.refresh_widget, View.GONE);
			   view.setViewVisibility(R.id.progress_widget, View.VISIBLE);
			   manager.updateAppWidget(thisWidget, view);

		       try {
		          // A failed station download is swallowed: the readings keep their defaults and
		          // the conditions request still runs.
		          loadTxtFromNetwork(urls[0]);
		       }catch(IOException e) {
		       }
		       
		       ServiceHandler sh = new ServiceHandler();
		       // Making a request to url and getting response
		       sendParams.add(new BasicNameValuePair("location", TAG_LOCATION));
		       
		       
		       String jsonStr = sh.makeServiceCall(wu_url, 1, sendParams);

		       // A null response and malformed or incomplete JSON end the same way. With "unknown"
		       // and "0", buildActualIcon keeps "unknown" and buildActualBackground falls through
		       // to "widget_background".
		       if (jsonStr != null) {
		           try {
		               JSONObject jsonObj = new JSONObject(jsonStr);
		                
		               // Icon and hour go together into both builders. For example, "clear" at
		               // hour "21" gives "clear_n" and "bg_widget_clear_n". If a later key is
		               // missing, values already set stay and only icon and background are reset.
		               data.buildActualIcon(jsonObj.getString(TAG_ICON), jsonObj.getString(TAG_CURRENT_HOUR));
		               data.buildActualBackground(jsonObj.getString(TAG_ICON), jsonObj.getString(TAG_CURRENT_HOUR));
		               // Hour and minute are joined as they arrive, with no padding: "6" and "5"
		               // give "6:5".
		               data.setSunrise(jsonObj.getString(TAG_SUNRISE_HOUR) + ":" + jsonObj.getString(TAG_SUNRISE_MINUTE));
		               data.setSunset(jsonObj.getString(TAG_SUNSET_HOUR) + ":" + jsonObj.getString(TAG_SUNSET_MINUTE));
		               data.setMoonAge(jsonObj.getString(TAG_MOON_AGE));
		               data.setMoonPhase(jsonObj.getString(TAG_MOON_PHASE));

		           } catch (JSONException e) {
		               data.buildActualIcon("unknown", "0");
		               data.buildActualBackground("unknown", "0");
		           }
		       } else {
		    	   data.buildActualIcon("unknown", "0");
	               data.buildActualBackground("unknown", "0");
		       }
		       
		       return null;
		    }
		
		    @Override
		    protected void onPostExecute(Void result) {
		    	ComponentName thisWidget = new ComponentName(UpdateWidgetService21.this, WeatherWidgetProvider.class);
		    	AppWidgetManager manager = AppWidgetManager.getInstance(UpdateWidgetService21.this);
		    	RemoteViews view = new RemoteViews(getPackageName(), R.layout.widget_layout21);
			    // This view swaps the spinner back for the refresh button. UpdateWidget
			    // immediately pushes another full view that replaces it.
			    view.setViewVisibility(R.id.refresh_widget, View.VISIBLE);
			    view.setViewVisibility(R.id.progress_widget, View.GONE);
			    manager.updateAppWidget(thisWidget, view);
			    UpdateWidget(data);
		    	
		    }
    }
	
    private void UpdateWidget(WeatherData data) {
        
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
 	  	// Defaults to true, so the weather-dependent background and colours apply until the user
 	  	// turns them off.
 	  	Boolean widget_background = sharedPref.getBoolean(SettingsActivity.KEY_PREF_SYNC_WIDGET_BACKGROUND, true);
        
	  	ComponentName thisWidget = new ComponentName(this, WeatherWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        RemoteViews view = new RemoteViews(getPackageName(), R.layout.widget_layout21);
        // The degree sign is appended even to the default, giving "N.D.°" when no station data
        // arrived.
        view.setTextViewText(R.id.temp, data.getTemp() + "\u00B0");
        view.setTextViewText(R.id.hum, data.getHum() + "%");
        view.setTextViewText(R.id.wind, data.getWind() + " " + data.getWindUnit());
        view.setTextViewText(R.id.winddir, data.getWindDirection());
        view.setTextViewText(R.id.last_update, "Aggiornato il: " + data.getLastUpdate());

        String actual_uri = "@drawable/"+data.getActualIcon();
        // The name is resolved against this package's drawables, for example "@drawable/clear_d".
        // getIdentifier returns 0 when no drawable has that name.
        int actualImageResource = getResources().getIdentifier(actual_uri,null, getPackageName());
        view.setImageViewResource(R.id.actual_img, actualImageResource);
        
        /* PARTE CONTROLLATA DA PREFERENZA */
        
        if(widget_background){
            String actual_bg_uri = "@drawable/"+data.getActualBackground();
            int actualBgResource = getResources().getIdentifier(actual_bg_uri,null, getPackageName());
        	view.setImageViewResource(R.id.background_img, actualBgResource);
        	// Primary stays "#FFFFFF". Secondary becomes "#000000" only for clear-sky daytime
        	// backgrounds, so humidity and wind text turn black there while temperature stays
        	// white.
        	view.setTextColor(R.id.temp, Color.parseColor(data.getPrimaryColor()));
        	view.setTextColor(R.id.hum, Color.parseColor(data.getSecondaryColor()));
        	view.setTextColor(R.id.wind, Color.parseColor(data.getSecondaryColor()));
        	view.setTextColor(R.id.winddir, Color.parseColor(data.getSecondaryColor()));
        }else{
        	// With the preference off, no text colours are set, so the layout's own colours
        	// remain.
        	String actual_bg_uri = "@drawable/widget_background";
            int actualBgResource = getResources().getIdentifier(actual_bg_uri,null, getPackageName());
        	view.setImageViewResource(R.id.background_img, actualBgResource);
        }
        /* FINE PARTE CONTROLLATA DALLE PREFERENZE */
        
        String wind_uri = "@drawable/"+data.getWindDirIcon();
        // The icon name comes from WeatherData.getWindDir, for example "wdir_sse", or "wdir" for
        // an unrecognised direction.
        int windImageResource = getResources().getIdentifier(wind_uri,null, getPackageName());
        view.setImageViewResource(R.id.wdir_img, windImageResource);
        
        Intent up_intent = new Intent(WIDGET_UPDATE);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across runs instead of
        // creating a new one each time.
        PendingIntent up_pIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, up_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.refresh_widget, up_pIntent);

        Intent launch_intent = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping the background image opens MainActivity.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, launch_intent, 0);
        view.setOnClickPendingIntent(R.id.background_img, pIntent);

        manager.updateAppWidget(thisWidget, view);
        // With a connection, the service stops itself here, once the final view has been pushed.
        stopSelf();
    }

    /**
     * Timeouts are 15 s to connect and 10 s per read. getInputStream throws IOException for error
     * responses, and the caller must close the returned stream.
     */
    private InputStream downloadUrl(String urlString) throws IOException {
       URL url = new URL(urlString);
       HttpURLConnection conn = (HttpURLConnection) url.openConnection();
       conn.setReadTimeout(10000); /* milliseconds */
       conn.setConnectTimeout(15000); /* milliseconds */
       conn.setRequestMethod("GET");
       conn.setDoInput(true);
       conn.connect();
       InputStream stream = conn.getInputStream();
       return stream;
    }
 
    
    /**
     * Parsed values are written into the data field, so data must be assigned before this is
     * called.
     */
    private void loadTxtFromNetwork(String urlString) throws IOException {
       InputStream stream = null;
       try {
          stream = downloadUrl(urlString);
          data.getTxtData(stream);
       } finally {
          if(stream != null) {
             stream.close();
          }
       }
    }
}
