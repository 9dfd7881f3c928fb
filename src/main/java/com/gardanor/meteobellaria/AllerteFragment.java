/*
 * Shows a list of weather alerts fetched as JSON, with a banner ad. When the tab becomes visible,
 * or refresh is called, a connectivity check either starts a DownloadAllerteTask or shows a
 * no-connection dialog. The task shows a progress dialog and then downloads and parses the alerts
 * array off the main thread into a list of maps. It builds a SimpleAdapter from that list, and on
 * the main thread hands the adapter to the ListView. pDialog, allerteList, allerte and myTask are
 * fragment fields that each run of the task overwrites.
 */
package com.gardanor.meteobellaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllerteFragment extends Fragment {

	private String allerte_url = "http://alerts.example/weather/get_allerte.php";
	
	/**
	 * JSON keys read from each alert object. The same strings are reused as map keys for the
	 * SimpleAdapter, so changing a key here changes both parsing and binding.
	 */
	private static final String TAG_ALLERTE_ARRAY = "allerte";
	private static final String TAG_ALLERTA_TITOLO = "allerta_titolo";
	private static final String TAG_ALLERTA_DATA = "allerta_data";
	private static final String TAG_ALLERTA_GIORNO = "allerta_giorno";
	private static final String TAG_ALLERTA_MESE = "allerta_mese";
	private static final String TAG_ALLERTA_ORA = "allerta_ora";
	private static final String TAG_ALLERTA_MESSAGGIO = "allerta_messaggio";

		
	/* AdMob parameters */
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private AdView adView;
	
	ListView mListView;
	boolean _dataLoaded = false;
	ConnectionDetector cd;
	Boolean isInternetPresent;
	/**
	 * Holds the array from the last parsed response and is rewritten by each task run.
	 */
	JSONArray allerte = null;
	/**
	 * Rebuilt from empty at the start of every doInBackground and passed straight to the adapter,
	 * so each run replaces the rows rather than appending to them.
	 */
	ArrayList<HashMap<String, Object>> allerteList;
	ProgressDialog pDialog;
	View rootView;
	/**
	 * Most recently started task; the progress dialog's cancel listener cancels whichever task
	 * this field holds at the time the user cancels.
	 */
	DownloadAllerteTask myTask = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to container, because the fragment framework adds the
		// returned view itself.
		rootView = inflater.inflate(R.layout.fragment_allerte, container, false);
		mListView = (ListView) rootView.findViewById(R.id.listViewAllerte);
		
		cd = new ConnectionDetector(getActivity().getApplicationContext());
		
		// Sends an analytics screen view each time the view is created, including each time the
		// pager recreates this tab.
		setupAppview(rootView, R.string.allertePath);
		
		// Create an ad.
		adView = new AdView(this.getActivity());
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(AD_UNIT_ID);

		// Add the AdView to the view hierarchy
		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.adViewAllerte);
		layout.addView(adView);

		// Initiate a generic request to load it with an ad.
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The pager may mark the tab visible before it is attached; it does so again once attached.
		if (isVisibleToUser && getActivity() != null) {
			ConnectionDetector cd = new ConnectionDetector(getActivity().getApplicationContext());
			Boolean isInternetPresent = cd.isConnectingToInternet();
			if(isInternetPresent){
				myTask = new DownloadAllerteTask();
				myTask.execute(allerte_url);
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
			myTask = new DownloadAllerteTask();
			myTask.execute(allerte_url);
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
	
	private class DownloadAllerteTask extends AsyncTask<String, Void, SimpleAdapter>
	{
		// doInBackground may still run after the fragment has left its activity.
		Activity activity = getActivity();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Showing progress dialog
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Caricamento avvisi in corso...");
			pDialog.setCancelable(true);
			pDialog.show();
			// Cancelling the dialog cancels the task with interruption. AsyncTask then calls
			// onCancelled instead of onPostExecute, so the list keeps its previous adapter.
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					myTask.cancel(true);
				}
			});

		}
		@Override
		protected SimpleAdapter doInBackground(String... url)
		{
			allerteList = new ArrayList<HashMap<String, Object>>();
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();

			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(url[0], 1);

			Log.d("Response: ", "> " + jsonStr);

			// A null response skips parsing and leaves allerteList empty, so the list shows its
			// empty view.
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);

					// Getting JSON Array node
					allerte = jsonObj.getJSONArray(TAG_ALLERTE_ARRAY);

					// Temporary HashMap for each entry
					HashMap<String, Object> allerta;

					// looping through All Entries 
					for (int i = 0; i < allerte.length(); i++) {
						JSONObject s = allerte.getJSONObject(i);

						String allerta_titolo = s.getString(TAG_ALLERTA_TITOLO);
						String allerta_data = s.getString(TAG_ALLERTA_DATA);
						String allerta_giorno = s.getString(TAG_ALLERTA_GIORNO);
						String allerta_mese = s.getString(TAG_ALLERTA_MESE);
						String allerta_ora = s.getString(TAG_ALLERTA_ORA);
						// Midnight times are blanked so the row shows no hour: "00:00" becomes
						// empty, while "07:30" is kept.
						if(allerta_ora.equals("00:00")) {
							allerta_ora = "";
						}
						String allerta_messaggio = s.getString(TAG_ALLERTA_MESSAGGIO);

						allerta = new HashMap<String, Object>();

						allerta.put(TAG_ALLERTA_TITOLO, allerta_titolo);
						allerta.put(TAG_ALLERTA_DATA, allerta_data);
						allerta.put(TAG_ALLERTA_GIORNO, allerta_giorno);
						allerta.put(TAG_ALLERTA_MESE, allerta_mese);
						allerta.put(TAG_ALLERTA_ORA, allerta_ora);
						allerta.put(TAG_ALLERTA_MESSAGGIO, allerta_messaggio);

						allerteList.add(allerta);
					}
				} catch (JSONException e) {
					// A malformed response is reported to analytics as non-fatal, and the rows
					// parsed before the failure are still shown. For example, if entry 3 lacks a
					// key, entries 0 to 2 remain in the list.
					Tracker t = ((MeteoBellaria) activity.getApplication()).getTracker(
							MeteoBellaria.TrackerName.APP_TRACKER);
					t.send(new HitBuilders.ExceptionBuilder()
					.setDescription(
							new StandardExceptionParser(activity.getApplicationContext(), null)
							.getDescription(Thread.currentThread().getName(), e))
							.setFatal(false)
							.build());
				}
			}
			
			// Built on the background thread. Only the listed from-keys are bound, each to the
			// view id at the same index, so allerta_data is stored in each map but not displayed.
			final SimpleAdapter adapter = new

	        	SimpleAdapter(activity.getBaseContext(), allerteList, 
	                   	R.layout.list_row_allerte,
	                new String[] { TAG_ALLERTA_TITOLO, TAG_ALLERTA_GIORNO, TAG_ALLERTA_MESE, TAG_ALLERTA_ORA, TAG_ALLERTA_MESSAGGIO}, 
	                	new int[]{R.id.allertaTitolo,R.id.allertaGiorno, R.id.allertaMese, R.id.allertaOra, R.id.allertaMessaggio});
			
			return adapter;            
		}

		@Override
		protected void onPostExecute(SimpleAdapter adapter){
			// The user has left the app: its views and dialog are gone.
			if (getActivity() == null)
				return;

			// Dismiss the progress dialog
			if (pDialog.isShowing())
				pDialog.dismiss();

            // Updating parsed JSON data into ListView	 
            mListView.setAdapter(adapter);
            // The ListView shows the empty_allerte view whenever the adapter has no rows.
            mListView.setEmptyView(rootView.findViewById(R.id.empty_allerte));
		}
	}
	
	/**
	 * Sets the tracker's screen name from the given string resource and sends an app-view hit.
	 */
	private void setupAppview(View v, int pathId) {
		String path = getString(pathId);
	    Tracker t = ((MeteoBellaria) getActivity().getApplication()).getTracker(
	        MeteoBellaria.TrackerName.APP_TRACKER);
	    t.setScreenName(path);
	    t.send(new HitBuilders.AppViewBuilder().build());
	}
	
}
