/*
 * Shows live readings from a weather station in a three-column grid, plus today's extremes in
 * labels, with a banner ad. When the tab becomes visible, or refresh is called, a connectivity
 * check either starts a DownloadLiveDataTask or shows a no-connection dialog. The task downloads
 * two text files in sequence into a fresh WeatherData: the realtime file first, then the parameter
 * list. On the main thread it fills the grid, resizes the grid to fit its rows and sets the
 * labels. The data field is shared between the background download and onPostExecute, and
 * listDataImage is filled in onCreateView for the task's results to use.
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.gardanor.meteobellariaadapter.GridViewCustomAdapter;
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
import java.util.ArrayList;

public class DataLiveFragment extends Fragment {

	/**
	 * The realtime file, parsed by WeatherData.getTxtData; this url is the one passed to execute.
	 */
	private String station_url = "http://station.example/stazione1/realtime.txt";
	/**
	 * Fetched second, inside loadTxtFromNetwork, whatever url the task was given, and parsed by
	 * getUVIndexData.
	 */
	private String station2_url = "http://station.example/stazione2/dati/parameterlist.txt";
	
	ProgressDialog pDialog;
	View rootView;
	GridView gridView;
	
	private ArrayList<String> listDataTitle;
	private ArrayList<String> listDataText;
	private ArrayList<Integer> listDataImage;
	
	DownloadLiveDataTask myTask = null;
	GridViewCustomAdapter mAdapter;
	boolean _dataLoaded = false;
	/**
	 * Replaced with a new instance at the start of each doInBackground, filled there, and read by
	 * onPostExecute of the same run.
	 */
	WeatherData data;
	
	/* AdMob parameters */
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Nine icons, in the same order as the nine titles and nine values built in onPostExecute;
		// the grid adapter receives all three lists together.
		listDataImage = new ArrayList<Integer>();
		listDataImage.add(R.drawable.temp);
		listDataImage.add(R.drawable.press);
		listDataImage.add(R.drawable.hum);
		listDataImage.add(R.drawable.wind);
		listDataImage.add(R.drawable.wdir);
		listDataImage.add(R.drawable.rain2);
		listDataImage.add(R.drawable.dew);
		listDataImage.add(R.drawable.heatindex);
		listDataImage.add(R.drawable.uvindex);
		
        rootView = inflater.inflate(R.layout.fragment_dati_live, container, false);
        gridView = (GridView) rootView.findViewById(R.id.gridViewDatiLive);
        
        setupAppview(rootView, R.string.datiLivePath);
        
        // Create an ad.
        AdView adView = new AdView(this.getActivity());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AD_UNIT_ID);
        
        // Add the AdView to the view hierarchy
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.adViewLive);
        layout.addView(adView);
        
     	// Initiate a generic request to load it with an ad.
     	AdRequest adRequest = new AdRequest.Builder().build();
     	adView.loadAd(adRequest);
     	
        return rootView;
    }

	/**
	 * Fixes the grid's layout height to the number of rows times the height of the first cell, so
	 * all rows are assumed to be as tall as the first one.
	 */
	public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
		ListAdapter listAdapter = gridView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int items = listAdapter.getCount();
		int rows = 0;

		// The first cell is built and measured with unspecified constraints (a MeasureSpec of 0),
		// which gives its natural height. For example, a 120-pixel cell with 9 items in 3 columns
		// gives a height of 360 pixels.
		View listItem = listAdapter.getView(0, null, gridView);
		listItem.measure(0, 0);
		int totalHeight = listItem.getMeasuredHeight();

		// Height is one cell height per row, a partly filled last row included. For example, 9
		// items in 3 columns gives rows = 3, and 7 items gives 3 too. With items <= columns, one
		// cell height is used.
		if (items > columns){
			rows = (items + columns - 1)/columns;
			totalHeight *= rows;
		}

		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.height = totalHeight;
		// setLayoutParams requests a new layout, so the new height takes effect; changing
		// params.height alone would not redraw.
		gridView.setLayoutParams(params);
	}
	
	/**
	 * Fills data from both files and returns an empty string on success, which onPostExecute reads
	 * as no error. An IOException from the first download propagates after its stream is closed,
	 * so the second file is not fetched. The caller turns that exception into an error message.
	 */
	private String loadTxtFromNetwork(String urlString) throws IOException {
        InputStream stream = null;
        InputStream uvstream = null;

        // Makes sure that each InputStream is closed after the app is
        // finished using it.
        try {
            stream = downloadUrl(urlString);
            data.getTxtData(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        
        try {
            uvstream = downloadUrl(station2_url);
            data.getUVIndexData(uvstream);
        } finally {
            if (uvstream != null) {
            	uvstream.close();
            }
        }

		return "";
	}
	
	/**
	 * Opens a GET connection with a 15-second connect timeout and a 10-second read timeout and
	 * returns its input stream. The caller owns the stream and must close it, as the finally
	 * blocks in loadTxtFromNetwork do.
	 */
	private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        // An HTTP error status such as 404 makes getInputStream throw an IOException, which ends
        // up in doInBackground's catch.
        InputStream stream = conn.getInputStream();
        return stream;
    }

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The pager may mark the tab visible before it is attached; it does so again once attached.
		if (isVisibleToUser && getActivity() != null) {
			ConnectionDetector cd = new ConnectionDetector(getActivity().getApplicationContext());
			Boolean isInternetPresent = cd.isConnectingToInternet();
			if(isInternetPresent){
				myTask = new DownloadLiveDataTask();
				myTask.execute(station_url);
				_dataLoaded = true;
			}else{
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
	}
	
	/**
	 * Repeats the visible-tab load without the attachment check, so the fragment must be attached:
	 * getActivity() is dereferenced directly.
	 */
	public void refresh() {
		ConnectionDetector cd = new ConnectionDetector(getActivity().getApplicationContext());
		Boolean isInternetPresent = cd.isConnectingToInternet();
		if(isInternetPresent){
			myTask = new DownloadLiveDataTask();
			myTask.execute(station_url);
		}else{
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
	
	private class DownloadLiveDataTask extends AsyncTask<String,Void,String> {
		// doInBackground may still run after the fragment has left its activity.
		Activity activity = getActivity();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Showing progress dialog
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Caricamento dati in corso...");
            pDialog.setCancelable(true);
            pDialog.show();
            // Cancelling the dialog cancels the task with interruption. AsyncTask then skips
            // onPostExecute, so the grid and labels keep their previous values.
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					myTask.cancel(true);
				}
			});
			
		}
		@Override
		protected String doInBackground(String... urls) {
			// urls comes from the execute() call: urls[0] is the url.
			data = new WeatherData();
			// Any IOException, including a timeout, is reported to analytics as non-fatal and
			// turned into the connection_error string, which onPostExecute shows as a toast.
			try {
				return loadTxtFromNetwork(urls[0]);
			} catch (IOException e) {
				Tracker t = ((MeteoBellaria) activity.getApplication()).getTracker(
						MeteoBellaria.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.ExceptionBuilder()
				.setDescription(
						new StandardExceptionParser(activity.getApplicationContext(), null)
						.getDescription(Thread.currentThread().getName(), e))
						.setFatal(false)
						.build());
				return activity.getResources().getString(R.string.connection_error);
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The user has left the app: its views and dialog are gone.
			if (getActivity() == null)
				return;
			
			// Dismiss the progress dialog
			if (pDialog.isShowing())
				pDialog.dismiss();
			
			// A failed download shows its error and leaves the grid and labels as they were.
			if (result.length() > 0) {
				Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Titles are rebuilt on each successful run. Their order matches listDataText below
			// and listDataImage; for example, index 4 is the wind direction label, value and icon.
			listDataTitle = new ArrayList<String>();
			listDataTitle.add("Temperatura");
			listDataTitle.add("Pressione");
			listDataTitle.add("Umidità");
			listDataTitle.add("Vento");
			listDataTitle.add("Dir. vento");
			listDataTitle.add("Pioggia oggi");
			listDataTitle.add("Dew point");
			listDataTitle.add("Heat index");
			listDataTitle.add("Indice UV");
			
			listDataText = new ArrayList<String>();
			// Units are appended here: ° for temperatures, the pressure and wind units supplied by
			// data, and mm for rain. Heat index and UV index are shown exactly as returned.
			listDataText.add(data.getTemp() + "°");
			listDataText.add(data.getPress() + " " + data.getPressUnit());
			listDataText.add(data.getHum() + "%");
			listDataText.add(data.getWind() + " " + data.getWindUnit());
			listDataText.add(data.getWindDirection());
			listDataText.add(data.getCurrentRain() + " mm");
			listDataText.add(data.getDewPoint() + "°");
			listDataText.add(data.getHeatIndex());
			listDataText.add(data.getUvIndex());
			
			mAdapter = new GridViewCustomAdapter(getActivity(), listDataTitle, listDataText, listDataImage);
			gridView.setAdapter(mAdapter);
			// Called after setAdapter because it measures a cell through the adapter. With 9 cells
			// in 3 columns, the grid is three cell heights tall.
			setGridViewHeightBasedOnChildren(gridView, 3);
			
			TextView testo_last_update;
			// These labels are looked up in rootView on each run and show today's extremes from
			// the same WeatherData as the grid.
			testo_last_update = (TextView) rootView.findViewById(R.id.testo_last_update);
			testo_last_update.setText("Ultimo aggiornamento: " + data.getLastUpdate());
			
			TextView testo_tmax_today;
			testo_tmax_today = (TextView) rootView.findViewById(R.id.testo_tmax_today);
			testo_tmax_today.setText(data.getMaxTempToday() + "°");
			
			TextView testo_tmin_today;
			testo_tmin_today = (TextView) rootView.findViewById(R.id.testo_tmin_today);
			testo_tmin_today.setText(data.getMinTempToday() + "°");
			
			TextView testo_hpress_today;
			testo_hpress_today = (TextView) rootView.findViewById(R.id.testo_hpress_today);
			testo_hpress_today.setText(data.getHighPressToday() + " " + data.getPressUnit());
			
			TextView testo_lpress_today;
			testo_lpress_today = (TextView) rootView.findViewById(R.id.testo_lpress_today);
			testo_lpress_today.setText(data.getLowPressToday() +" " + data.getPressUnit());
			
			TextView testo_windspeed_today;
			testo_windspeed_today = (TextView) rootView.findViewById(R.id.testo_windspeed_today);
			testo_windspeed_today.setText(data.getWindSpeedToday() + " " + data.getWindUnit());
			
			TextView testo_windgust_today;
			testo_windgust_today = (TextView) rootView.findViewById(R.id.testo_windgust_today);
			testo_windgust_today.setText(data.getWindGustToday() + " " + data.getWindUnit());
			
			TextView testo_rain_today;
			testo_rain_today = (TextView) rootView.findViewById(R.id.testo_rain_today);
			testo_rain_today.setText(data.getRainToday() + " mm");
			
			TextView testo_rainrate_today;
			testo_rainrate_today = (TextView) rootView.findViewById(R.id.testo_rainrate_today);
			testo_rainrate_today.setText(data.getRainRateToday() + " mm/h");
			
		}
	}
	
	/**
	 * Sets the tracker's screen name from the given string resource and sends an app-view hit each
	 * time the view is created.
	 */
	private void setupAppview(View v, int pathId) {
		String path = getString(pathId);
	    Tracker t = ((MeteoBellaria) getActivity().getApplication()).getTracker(
	        MeteoBellaria.TrackerName.APP_TRACKER);
	    t.setScreenName(path);
	    t.send(new HitBuilders.AppViewBuilder().build());
	}
	
}
