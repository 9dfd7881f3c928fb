/*
 * Shows a three-day weather forecast plus a trend section. When the tab becomes visible, or
 * refresh is called, connectivity is checked and a DownloadForecastDataTask is started. Its
 * background step streams the XML through downloadUrl and loadXmlFromNetwork into the shared
 * ForecastData field. Its UI step then copies dates, texts, temperatures and icon names from that
 * object into views found under rootView. Both data and rootView are assigned in onCreateView, so
 * a download must not start before the view has been created; each view creation also adds a
 * banner ad and sends a screen-view hit.
 */
package com.gardanor.meteobellaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

public class PrevisioniFragment extends Fragment {

	private AdView adView;
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	/**
	 * Fetched with a plain GET every time a task starts; nothing is cached between downloads.
	 */
	private String forecast_url = "http://forecast.example/stazione1/lib/previsioni/previsioni.xml";
	
	/**
	 * Written by the task's background thread and read in onPostExecute on the UI thread.
	 * AsyncTask makes writes from doInBackground visible to onPostExecute, so no extra locking is
	 * used.
	 */
	ForecastData data;
	/**
	 * Holds the dialog of the most recently started task; onPostExecute dismisses whichever dialog
	 * is stored here at that moment.
	 */
	ProgressDialog pDialog;
	View rootView;
	/**
	 * The cancel listener in onPreExecute cancels whatever task this field points to when the user
	 * cancels, so it must be set before execute is called.
	 */
	DownloadForecastDataTask myTask = null;
	boolean _dataLoaded = false;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh ForecastData is created each time the view is recreated, so values parsed for an
        // earlier view are not shown in the new one.
        data = new ForecastData();
		rootView = inflater.inflate(R.layout.fragment_previsioni, container, false);
		// Runs on every view creation, so a screen-view hit is sent each time the tab's view is
		// rebuilt, not only once per fragment.
		setupAppview(rootView, R.string.previsioniPath);
		// Create an ad.
	    adView = new AdView(getActivity());
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId(AD_UNIT_ID);
	    
	    // Add the AdView to the view hierarchy.
	    LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.adViewForecast);
	    // The adViewForecast container must be a LinearLayout in fragment_previsioni; any other
	    // type fails the cast above with a ClassCastException.
	    layout.addView(adView);

	    // Create an ad request.
	    AdRequest adRequest = new AdRequest.Builder().build();

	    // Start loading the ad in the background.
	    adView.loadAd(adRequest);
	    return rootView;
    }

	/**
	 * Downloads and parses in one step and runs on the background thread. Network and parse errors
	 * propagate to doInBackground, which reports them.
	 */
	private void loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        
        try {
            stream = downloadUrl(urlString);        
            data.getXmlData(stream);
        // Makes sure that the InputStream is closed after the app is
        // finished using it.
        } finally {
            // The stream is still null if downloadUrl threw before returning, so it is closed only
            // when it was actually opened. It is closed even when getXmlData throws.
            if (stream != null) {
                stream.close();
            } 
        }
	}
	
	private InputStream downloadUrl(String urlString) throws IOException {
	    URL url = new URL(urlString);
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    // A silent server fails after 15 s of connecting or 10 s without data, raising an
	    // IOException instead of leaving the progress dialog up indefinitely.
	    conn.setReadTimeout(10000 /* milliseconds */);
	    conn.setConnectTimeout(15000 /* milliseconds */);
	    conn.setRequestMethod("GET");
	    conn.setDoInput(true);
	    // Starts the query
	    conn.connect();
	    // For an error status such as 404, HttpURLConnection throws an IOException here instead of
	    // returning a stream, which ends up on the IOException path in doInBackground.
	    InputStream stream = conn.getInputStream();
	    return stream;
	}
	
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
      super.setUserVisibleHint(isVisibleToUser);
      // The pager may mark the tab visible before it is attached; it does so again once attached.
      if (isVisibleToUser && getActivity() != null)
      {
    	  // check if device is connected to internet
        	ConnectionDetector cd = new ConnectionDetector(getActivity().getApplicationContext());
       	    Boolean isInternetPresent = cd.isConnectingToInternet();
       	    // see if app is connected
       	    if (isInternetPresent) {
       	    	// start download task
       	    	myTask = new DownloadForecastDataTask();
       	    	// A new task is started every time the tab becomes visible, so swiping back to it
       	    	// downloads and redraws the forecast again.
       	    	myTask.execute(forecast_url);
      		  _dataLoaded = true;
       	    }
       	    else {
       	    	// manage error
       	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    			// Without a connection no task runs and the views keep their previous content; the
    			// alert cannot be dismissed by back or an outside tap, only by its single OK
    			// button.
    			builder.setMessage("Nessuna connessione trovata. Per usare l'applicazione devi essere connesso a internet.")
    			       .setCancelable(false)
    			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			           public void onClick(DialogInterface dialog, int id) {
    			                dialog.dismiss();
    			           }
    			       });
    			
    			AlertDialog alert = builder.create();
    			alert.show();
       	    }
      }
    }
    
    /**
     * Same flow as the visible-tab path but with no attachment check: getActivity() must be
     * non-null, so call it only while the fragment is attached to its activity.
     */
    public void refresh() {
    	// check if device is connected to internet
    	ConnectionDetector cd = new ConnectionDetector(getActivity().getApplicationContext());
   	    Boolean isInternetPresent = cd.isConnectingToInternet();
   	    // see if app is connected
   	    if (isInternetPresent) {
   	    	// start download task
   	    	myTask = new DownloadForecastDataTask();
   	    	myTask.execute(forecast_url);
   	    }
   	    else {
   	    	// manage error
   	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Nessuna connessione trovata. Per usare l'applicazione devi essere connesso a internet.")
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			           }
			       });
			
			AlertDialog alert = builder.create();
			alert.show();
   	    }
    }
    
    // Downloads and parses the forecast XML away from the main UI thread,
    // then fills the views with the parsed data in onPostExecute.
    private class DownloadForecastDataTask extends AsyncTask<String, Void, Void> {
    	// doInBackground may still run after the fragment has left its activity.
    	Activity activity = getActivity();
    	
    	/**
    	 * Runs on the UI thread before the download, so the progress dialog is visible before any
    	 * network work begins.
    	 */
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		pDialog = new ProgressDialog(getActivity());
    		pDialog.setMessage("Caricamento in corso...");
    		// Back or a tap outside cancels the dialog, and the listener below then cancels the
    		// task.
    		pDialog.setCancelable(true);
    		pDialog.show();
    		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

    			public void onCancel(DialogInterface dialog) {
    				// cancel(true) also interrupts the worker thread. A cancelled AsyncTask skips
    				// onPostExecute, so the views keep whatever they showed before the refresh.
    				myTask.cancel(true);
    			}
    			
    		});
    	}
    			
    	@Override
    	protected Void doInBackground(String... urls) {
    		try {
    			// Only the first URL is used; execute is always called with forecast_url alone.
    			loadXmlFromNetwork(urls[0]);
    		} catch (IOException e) {
    			// Failures are reported to the app tracker as non-fatal exception hits built from
    			// the thread name and the exception. It uses the activity captured when the task
    			// was created, because getActivity() may already be null on this thread.
    			Tracker t = ((MeteoBellaria) activity.getApplication()).getTracker(
    				    MeteoBellaria.TrackerName.APP_TRACKER);    			 
    				// Build and send exception.
    				t.send(new HitBuilders.ExceptionBuilder()
    				    .setDescription(new StandardExceptionParser(activity.getApplicationContext(), null)
    				          // Context and optional collection of package names
    				          // to be used in reporting the exception.
    				         .getDescription(Thread.currentThread().getName(), // The name of the thread on which the exception occurred.
    				                 e))  // The exception.
    				  .setFatal(false)
    				  .build());
    		}
    		catch (XmlPullParserException e) {
    			Tracker t = ((MeteoBellaria) activity.getApplication()).getTracker(
    				    MeteoBellaria.TrackerName.APP_TRACKER);    			 
    				// Build and send exception.
    				t.send(new HitBuilders.ExceptionBuilder()
    				    .setDescription(new StandardExceptionParser(activity.getApplicationContext(), null)
    				          // Context and optional collection of package names
    				          // to be used in reporting the exception.
    				         .getDescription(Thread.currentThread().getName(), // The name of the thread on which the exception occurred.
    				                 e))  // The exception.
    				  .setFatal(false)
    				  .build());
    		}
    		// Both the success and the failure paths return null, so onPostExecute still runs
    		// after a failed download. It fills the views with whatever the ForecastData instance
    		// holds at that point.
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		// The user has left the app: its views and dialog are gone.
    		if (getActivity() == null)
    			return;
    		
    		// The dialog may already be gone if the user cancelled it while the task was
    		// finishing, so it is dismissed only when still showing.
    		if (pDialog.isShowing())
			    pDialog.dismiss();
    		
    		// Dates 
    		TextView data_tendenza = (TextView) rootView.findViewById(R.id.data_tendenza);
    		// The trend date is wrapped in a fixed label. If getDataGiorno("tendenza") returned a
    		// hypothetical "12/05", the view would read "Tendenza: (Aggiornato il 12/05)".
    		data_tendenza.setText("Tendenza: (Aggiornato il " + data.getDataGiorno("tendenza") + ")");
    		TextView data_giorno1 = (TextView) rootView.findViewById(R.id.data_giorno1);
    		data_giorno1.setText(data.getDataGiorno("giorno1"));
    		TextView data_giorno2 = (TextView) rootView.findViewById(R.id.data_giorno2);
    		data_giorno2.setText(data.getDataGiorno("giorno2"));
    		TextView data_giorno3 = (TextView) rootView.findViewById(R.id.data_giorno3);
    		data_giorno3.setText(data.getDataGiorno("giorno3"));
    		
    		// Icons
    		ImageView icona_tendenza = (ImageView) rootView.findViewById(R.id.icona_tendenza);
    		// The icon name from the XML is turned into a resource reference: a hypothetical name
    		// "sole" becomes "@drawable/sole".
    		String tendenza_uri = "@drawable/" + data.getIcona("tendenza");
    		// Passing null as the type lets the drawable type come from the name string itself,
    		// and the package defaults to the app's own. getIdentifier returns 0 when no drawable
    		// has that name.
    		int imageResource = getResources().getIdentifier(tendenza_uri, null, getActivity().getPackageName());
    		icona_tendenza.setImageResource(imageResource);
    		
    		ImageView icona_giorno1 = (ImageView) rootView.findViewById(R.id.icona_giorno1);
    		String giorno1_uri = "@drawable/" + data.getIcona("giorno1");
    		int imageResourceg1 = getResources().getIdentifier(giorno1_uri, null, getActivity().getPackageName());
    		icona_giorno1.setImageResource(imageResourceg1);
    		
    		ImageView icona_giorno2 = (ImageView) rootView.findViewById(R.id.icona_giorno2);
    		String giorno2_uri = "@drawable/" + data.getIcona("giorno2");
    		int imageResourceg2 = getResources().getIdentifier(giorno2_uri, null, getActivity().getPackageName());
    		icona_giorno2.setImageResource(imageResourceg2);
    		
    		ImageView icona_giorno3 = (ImageView) rootView.findViewById(R.id.icona_giorno3);
    		String giorno3_uri = "@drawable/" + data.getIcona("giorno3");
    		int imageResourceg3 = getResources().getIdentifier(giorno3_uri, null, getActivity().getPackageName());
    		icona_giorno3.setImageResource(imageResourceg3);
    		
    		// Tmin G1
    		TextView testo_tmin_giorno1 = (TextView) rootView.findViewById(R.id.testo_tmin_giorno1 );
    		testo_tmin_giorno1.setText(data.getTMin("giorno1"));
    		ImageView icona_tendmin_giorno1 = (ImageView) rootView.findViewById(R.id.icona_tendmin_giorno1);
    		// Trend icons share the "temperature_" prefix. A hypothetical getTendMin value "up"
    		// resolves to the drawable named temperature_up, so every trend value needs a matching
    		// drawable with that prefix.
    		String tendmin_g1_uri = "@drawable/temperature_" + data.getTendMin("giorno1");
    		int imageResourcetendming1 = getResources().getIdentifier(tendmin_g1_uri, null, getActivity().getPackageName());
    		icona_tendmin_giorno1.setImageResource(imageResourcetendming1);
    		
    		// Tmax G1
    		TextView testo_tmax_giorno1 = (TextView) rootView.findViewById(R.id.testo_tmax_giorno1 );
    		testo_tmax_giorno1.setText(data.getTMax("giorno1"));
    		ImageView icona_tendmax_giorno1 = (ImageView) rootView.findViewById(R.id.icona_tendmax_giorno1);
    		String tendmax_g1_uri = "@drawable/temperature_" + data.getTendMax("giorno1");
    		int imageResourcetendmaxg1 = getResources().getIdentifier(tendmax_g1_uri, null, getActivity().getPackageName());
    		icona_tendmax_giorno1.setImageResource(imageResourcetendmaxg1);
    		
    		// Tmin G2
    		TextView testo_tmin_giorno2 = (TextView) rootView.findViewById(R.id.testo_tmin_giorno2 );
    		testo_tmin_giorno2.setText(data.getTMin("giorno2"));
    		ImageView icona_tendmin_giorno2 = (ImageView) rootView.findViewById(R.id.icona_tendmin_giorno2);
    		String tendmin_g2_uri = "@drawable/temperature_" + data.getTendMin("giorno2");
    		int imageResourcetendming2 = getResources().getIdentifier(tendmin_g2_uri, null, getActivity().getPackageName());
    		icona_tendmin_giorno2.setImageResource(imageResourcetendming2);
    		
    		// Tmax G2
    		TextView testo_tmax_giorno2 = (TextView) rootView.findViewById(R.id.testo_tmax_giorno2 );
    		testo_tmax_giorno2.setText(data.getTMax("giorno2"));
    		ImageView icona_tendmax_giorno2 = (ImageView) rootView.findViewById(R.id.icona_tendmax_giorno2);
    		String tendmax_g2_uri = "@drawable/temperature_" + data.getTendMax("giorno2");
    		int imageResourcetendmaxg2 = getResources().getIdentifier(tendmax_g2_uri, null, getActivity().getPackageName());
    		icona_tendmax_giorno2.setImageResource(imageResourcetendmaxg2);
    		
    		// Tmin G3
    		TextView testo_tmin_giorno3 = (TextView) rootView.findViewById(R.id.testo_tmin_giorno3 );
    		testo_tmin_giorno3.setText(data.getTMin("giorno3"));
    		ImageView icona_tendmin_giorno3 = (ImageView) rootView.findViewById(R.id.icona_tendmin_giorno3);
    		String tendmin_g3_uri = "@drawable/temperature_" + data.getTendMin("giorno3");
    		int imageResourcetendming3 = getResources().getIdentifier(tendmin_g3_uri, null, getActivity().getPackageName());
    		icona_tendmin_giorno3.setImageResource(imageResourcetendming3);
    		
    		// Tmax G3
    		TextView testo_tmax_giorno3 = (TextView) rootView.findViewById(R.id.testo_tmax_giorno3 );
    		testo_tmax_giorno3.setText(data.getTMax("giorno3"));
    		ImageView icona_tendmax_giorno3 = (ImageView) rootView.findViewById(R.id.icona_tendmax_giorno3);
    		String tendmax_g3_uri = "@drawable/temperature_" + data.getTendMax("giorno3");
    		int imageResourcetendmaxg3 = getResources().getIdentifier(tendmax_g3_uri, null, getActivity().getPackageName());
    		icona_tendmax_giorno3.setImageResource(imageResourcetendmaxg3);
    		
    		// TEXTS
    		TextView testo_mattina_tendenza = (TextView) rootView.findViewById(R.id.testo_mattina_tendenza);
    		// Only the morning text is shown for the trend section; the three forecast days also
    		// get afternoon, evening, wind and sea texts below.
    		testo_mattina_tendenza.setText(data.getTestoMattina("tendenza"));    		    		
    		TextView testo_mattina_giorno1 = (TextView) rootView.findViewById(R.id.testo_mattina_giorno1);
    		testo_mattina_giorno1.setText(data.getTestoMattina("giorno1"));
    		TextView testo_pomeriggio_giorno1 = (TextView) rootView.findViewById(R.id.testo_pomeriggio_giorno1);
    		testo_pomeriggio_giorno1.setText(data.getTestoPomeriggio("giorno1"));
    		TextView testo_sera_giorno1 = (TextView) rootView.findViewById(R.id.testo_sera_giorno1);
    		testo_sera_giorno1.setText(data.getTestoSera("giorno1"));
    		TextView testo_vento_giorno1 = (TextView) rootView.findViewById(R.id.testo_vento_giorno1);
    		testo_vento_giorno1.setText(data.getVento("giorno1"));
    		TextView testo_mare_giorno1 = (TextView) rootView.findViewById(R.id.testo_mare_giorno1);
    		testo_mare_giorno1.setText(data.getMare("giorno1"));
    		
    		TextView testo_mattina_giorno2 = (TextView) rootView.findViewById(R.id.testo_mattina_giorno2);
    		testo_mattina_giorno2.setText(data.getTestoMattina("giorno2"));
    		TextView testo_pomeriggio_giorno2 = (TextView) rootView.findViewById(R.id.testo_pomeriggio_giorno2);
    		testo_pomeriggio_giorno2.setText(data.getTestoPomeriggio("giorno2"));
    		TextView testo_sera_giorno2 = (TextView) rootView.findViewById(R.id.testo_sera_giorno2);
    		testo_sera_giorno2.setText(data.getTestoSera("giorno2"));
    		TextView testo_vento_giorno2 = (TextView) rootView.findViewById(R.id.testo_vento_giorno2);
    		testo_vento_giorno2.setText(data.getVento("giorno2"));
    		TextView testo_mare_giorno2 = (TextView) rootView.findViewById(R.id.testo_mare_giorno2);
    		testo_mare_giorno2.setText(data.getMare("giorno2"));
    		
    		TextView testo_mattina_giorno3 = (TextView) rootView.findViewById(R.id.testo_mattina_giorno3);
    		testo_mattina_giorno3.setText(data.getTestoMattina("giorno3"));
    		TextView testo_pomeriggio_giorno3 = (TextView) rootView.findViewById(R.id.testo_pomeriggio_giorno3);
    		testo_pomeriggio_giorno3.setText(data.getTestoPomeriggio("giorno3"));
    		TextView testo_sera_giorno3 = (TextView) rootView.findViewById(R.id.testo_sera_giorno3);
    		testo_sera_giorno3.setText(data.getTestoSera("giorno3"));
    		TextView testo_vento_giorno3 = (TextView) rootView.findViewById(R.id.testo_vento_giorno3);
    		testo_vento_giorno3.setText(data.getVento("giorno3"));
    		TextView testo_mare_giorno3 = (TextView) rootView.findViewById(R.id.testo_mare_giorno3);
    		testo_mare_giorno3.setText(data.getMare("giorno3"));
    		
    	}
    }
    
    /**
     * Looks up the screen name from the given string resource, sets it on the shared app tracker
     * and sends a screen view under that name. The tracker keeps the name for the hits it sends
     * afterwards.
     */
    private void setupAppview(View v, int pathId) {
 	   String path = getString(pathId);
 	   Tracker t = ((MeteoBellaria) getActivity().getApplication()).getTracker(
 			   MeteoBellaria.TrackerName.APP_TRACKER);
 	   t.setScreenName(path);
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
    }
}
