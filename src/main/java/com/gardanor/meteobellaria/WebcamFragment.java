/*
 * Shows a pager tab listing webcams, each with a description and a picture. Each time the tab
 * becomes visible, or refresh is called, and a connection is present, DownloadWebcamTask fetches a
 * JSON list off the UI thread. It builds a SimpleAdapter whose rows show a blank placeholder
 * image, and back on the UI thread it installs that adapter and starts one ImageLoaderTask per
 * row. Each image task downloads its picture, downsamples it, writes it as a PNG into the cache
 * directory, and then points its row at that file and marks the row loaded, so a tap opens
 * FullImageActivity. The tasks share the fragment's list, ListView, progress dialog and screen
 * size, all set up in onCreateView.
 */
package com.gardanor.meteobellaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebcamFragment extends Fragment {
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	private AdView adView;
	View rootView;
	
	/**
	 * Rebuilt by every DownloadWebcamTask and handed to its adapter; each row is a mutable map
	 * that ImageLoaderTask later edits in place.
	 */
	ArrayList<HashMap<String, Object>> webcamList;
	private static final String TAG_WEBCAMS_ARRAY = "webcams";
	private static final String TAG_WEBCAM_DESCRIPTION = "webcam_description";
	private static final String TAG_WEBCAM_IMAGENAME = "webcam_imagename";
	/**
	 * JSON endpoint; the response must hold a "webcams" array of objects with webcam_description
	 * and webcam_imagename keys.
	 */
	private String webcam_url = "http://webcam-service.example/meteobellaria/get_webcam.php";
	/**
	 * Latest list task started; the progress dialog's cancel listener cancels whichever task this
	 * field holds when the user backs out.
	 */
	DownloadWebcamTask myTask = null;
	
	JSONArray webcams = null;
	
	ProgressDialog pDialog;
	ListView mListView;
	
	ConnectionDetector cd;
	boolean isInternetPresent;
	
	boolean _dataLoaded = false;
	
	
	Display display;
	Point size;
	/**
	 * Screen size in pixels, read once per view creation; image tasks ask the decoder for one
	 * third of each dimension.
	 */
	int scr_height;
	int scr_width;
	
	public WebcamFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WindowManager wm = (WindowManager)getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		size = new Point();
		scr_width = display.getWidth();
		scr_height = display.getHeight();

		 
		// Not attached here because the fragment manager adds the returned view to the container
		// itself.
		rootView = inflater.inflate(R.layout.fragment_webcam,container,false);
		// Sends a screen-view analytics hit named by the webcamPath string.
		setupAppview(rootView, R.string.webcamPath);
		mListView = (ListView) rootView.findViewById(R.id.listViewWebcam);
		// Kept in a field for the list task's onPostExecute, which checks connectivity again
		// before each image download.
		cd = new ConnectionDetector(getActivity().getApplicationContext());
		
		// adview
		adView = new AdView(getActivity());
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId(AD_UNIT_ID);
	    LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.adViewWebcam);
	    // The banner is created in code and placed into the adViewWebcam container of the layout.
	    layout.addView(adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);		
		
		return rootView;

	}
	
	@Override
	   public void setUserVisibleHint(boolean isVisibleToUser) {
	        super.setUserVisibleHint(isVisibleToUser);
	        	 
	        // The webcam list is downloaded again every time the fragment becomes visible, not
	        // only on the first showing. The pager may mark the tab visible before it is attached; it
	        // does so again once attached.
	        if (isVisibleToUser && getActivity() != null) {
	    				// Local detector and flag shadow the fields of the same names; the fields
	    				// are not touched here.
	    				ConnectionDetector cd = new ConnectionDetector(getActivity().getApplicationContext());
		        		Boolean isInternetPresent = cd.isConnectingToInternet();
		        		if(isInternetPresent){
		        			myTask = new DownloadWebcamTask();
		        			myTask.execute(webcam_url);
		        			_dataLoaded = true;
		        		}
		        		else{ 
		        			// No connection: show an alert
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
	            			return; 
	        			}
	        } 

	}
	
	/**
	 * Same download as on becoming visible, but silent when offline. getActivity() must be
	 * non-null, so call it only while attached.
	 */
	public void refresh(){
		ConnectionDetector cd = new ConnectionDetector(getActivity().getApplicationContext());
		Boolean isInternetPresent = cd.isConnectingToInternet();
		if(isInternetPresent){
	    	myTask = new DownloadWebcamTask();
			myTask.execute(webcam_url);
		}
	}
	
	/**
	 * The options argument is ignored: the raw size is taken as 1280x960 rather than read from the
	 * image. Example for a 720x1280 screen, request 240x426: halves are 640x480; 640>240 and
	 * 480>426 gives 2; 480/2=240 is not >426, so the result is 2. The result is always a power of
	 * two.
	 */
	public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Assumed raw height and width of the image
    final int height = 960;
    final int width = 1280;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

        final int halfHeight = height / 2;
        final int halfWidth = width / 2;

        // Double inSampleSize while both halved dimensions stay larger than requested
    	 while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
             inSampleSize *= 2;
         }
    }

    return inSampleSize;
	}
	
	/**
	 * No bounds pass is made, so sampling rests on the fixed size above. decodeStream returns null
	 * for data it cannot decode; the compress call in ImageLoaderTask then throws, and its catch
	 * records a download error.
	 */
	public static Bitmap decodeSampledBitmapFromStream(InputStream is,int reqWidth, int reqHeight) throws IOException {
	    final BitmapFactory.Options options = new BitmapFactory.Options();

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeStream(is, null , options);
	}
	
	private class DownloadWebcamTask extends AsyncTask<String, Void, SimpleAdapter> {
		Boolean json_error = false;
		// doInBackground may still run after the fragment has left its activity.
		Activity activity = getActivity();
		
	    protected void onPreExecute() {
	    	super.onPreExecute();
	        // Stored in the fragment field so image tasks can dismiss the same dialog.
	        pDialog = new ProgressDialog(getActivity());
	 		pDialog.setMessage("Caricamento webcam in corso...");
	 		pDialog.setCancelable(true);
	 		pDialog.show();
	 		
	 		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					myTask.cancel(true);
				}
	 			
	 		});
	    }

	    protected SimpleAdapter doInBackground(String... url) {

	    	// A fresh list for each run, so a new adapter never shares rows with an earlier one.
	    	webcamList = new ArrayList<HashMap<String, Object>>(); 
	        ServiceHandler sh = new ServiceHandler();
			String jsonStr = sh.makeServiceCall(url[0], 1);
			Log.d("Response: ", "> " + jsonStr);
			
			if (jsonStr != null) {
				// ho recuperato correttamente i dati dal db online
	            try {
	                    JSONObject jsonObj = new JSONObject(jsonStr);
	                    // Getting JSON Array node
	                    webcams = jsonObj.getJSONArray(TAG_WEBCAMS_ARRAY);
	                    // looping through All data
	                    for (int i = 0; i < webcams.length(); i++) {
	                        // A missing key or non-object element throws JSONException, ending the
	                        // loop; rows parsed so far stay in the list but the adapter is not
	                        // installed.
	                        JSONObject s = webcams.getJSONObject(i);
	                        // Storing each json item in variable
	                        String webcam_description = s.getString(TAG_WEBCAM_DESCRIPTION);
	                        String webcam_image_name = s.getString(TAG_WEBCAM_IMAGENAME);
	                        // creating new HashMap
	                        HashMap<String, Object> webcam = new HashMap<String, Object>();
	                        // adding each child node to HashMap key => value
	                        webcam.put(TAG_WEBCAM_DESCRIPTION, webcam_description);
	                        // placeholder image until the real one is downloaded
	                        webcam.put(TAG_WEBCAM_IMAGENAME, R.drawable.blank);
	                        // Remote image address; only onPostExecute reads it, to start the
	                        // download.
	                        webcam.put("img_path", webcam_image_name);
	                        // Stays "0" until this row's image file is written; the click handler
	                        // ignores rows not marked "1".
	                        webcam.put("img_loaded","0");
	                        // adding HashList to ArrayList
	                        webcamList.add(webcam);
	                    }
	            } catch (JSONException e) {
	            	// Parse failures go to analytics as non-fatal exceptions and make
	            	// onPostExecute skip installing the adapter.
	            	json_error = true;
	            	Tracker t = ((MeteoBellaria) activity.getApplication()).getTracker(MeteoBellaria.TrackerName.APP_TRACKER);
	    			t.send(new HitBuilders.ExceptionBuilder()
	    		    .setDescription( new StandardExceptionParser(activity.getApplicationContext(), null).getDescription(Thread.currentThread().getName(), e))
	    		    .setFatal(false)
	    		    .build());
	            }
	        }
			else {
				// c'è stato un errore
				json_error = true;
			}
			
			// Building the adapter for the ListView from the parsed JSON data
		SimpleAdapter adapter = new SimpleAdapter(
		                                            activity.getBaseContext(), webcamList, R.layout.list_row,
		                                            new String[] { TAG_WEBCAM_DESCRIPTION, TAG_WEBCAM_IMAGENAME }, 
		                                            new int[] { R.id.webcamDescription, R.id.webcamImg });
		// Built even on error; onPostExecute decides whether to use it.
		return adapter;
		
	 }
	 protected void onPostExecute(SimpleAdapter adapter) {
		// The user has left the app: its views and dialog are gone.
		if (getActivity() == null)
			return;
		if(json_error){
			// On error the dialog is dismissed and the ListView keeps whatever adapter it had
			// before.
			if(pDialog.isShowing()){
				pDialog.dismiss();
			}
		}
		else{
			
			// Inserisco l'adapter
			mListView.setAdapter(adapter);
			// Listener sui click
			AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
				@Override
	            public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
					// getting values from selected ListItem
					HashMap<String,Object> obj;
					// getItem returns the same map object the image task updated, so img_loaded
					// and the local path are current.
					obj = (HashMap<String,Object>)mListView.getAdapter().getItem(position);
					if(((String)obj.get("img_loaded")).equals("1")){
						String local_image_path = (String)obj.get(TAG_WEBCAM_IMAGENAME);
						String webcam_description = (String)obj.get(TAG_WEBCAM_DESCRIPTION);
						
						// Passes the local cache file path, not the remote address, together with
						// the description.
						Intent intent = new Intent(getActivity(), FullImageActivity.class);
			    		
			    		// Passo l'immagine a FullImageActivity
			    		Bundle extras = new Bundle();
			    		extras.putString(TAG_WEBCAM_IMAGENAME, local_image_path);
			    		extras.putString(TAG_WEBCAM_DESCRIPTION, webcam_description);
			    		
			    		// starting FullImageActivity
			    		intent.putExtras(extras);
						startActivity(intent);
					}
				}
			};
			
	
	
			// SelectedItem Click Event
			mListView.setOnItemClickListener(itemClickListener);
			// Shown instead of the list when the JSON array was empty.
			mListView.setEmptyView(rootView.findViewById(R.id.empty_webcam));
			
			//caricare il vettore con gli indirizzi di tutte le immagini reali
			boolean imageTaskStarted = false;
			// One task per row; the row index both names the cache file and tells the task which
			// row to update.
			for(int i=0;i<adapter.getCount();i++){
				HashMap<String,Object> obj;
				obj = (HashMap<String,Object>)adapter.getItem(i);
				String imgUrl = (String) obj.get("img_path");
				ImageLoaderTask imageLoaderTask = new ImageLoaderTask();
	
				HashMap<String, Object> hmDownload = new HashMap<String,Object>();
				hmDownload.put("img_path", imgUrl);
				hmDownload.put("position", i);
	
				// check connessione
				isInternetPresent = cd.isConnectingToInternet();
				if(isInternetPresent){
				
					imageLoaderTask.execute(hmDownload);
					imageTaskStarted = true;
				}
			}
			// With no image task to dismiss it, the dialog is dismissed here.
			if(!imageTaskStarted && pDialog.isShowing()){
				pDialog.dismiss();
			}
		}
	 }
	}
	
	private class ImageLoaderTask extends AsyncTask<HashMap<String,Object>, Void, HashMap<String, Object>> {
		Boolean download_error = false;
		// doInBackground may still run after the fragment has left its activity.
		Activity activity = getActivity();
		@Override
	    protected HashMap<String, Object> doInBackground(HashMap<String,Object>... hm) {
			String imgUrl = (String)hm[0].get("img_path");
			int position = (Integer)(hm[0].get("position"));
			try {
					URL url = new URL(imgUrl);
					//Downloading image
			        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			        urlConnection.connect();
			        
			        //Read bytes to InputStream
			        InputStream iStream = urlConnection.getInputStream();	
			        
			        //write the scaled image to a file in the cache directory
			        File cacheDirectory = activity.getBaseContext().getCacheDir();
			        // Named by row position, so each reload overwrites the same files and no two
			        // rows of one list share a file.
			        File tmpFile = new File(cacheDirectory.getPath()+"/meteobellaria_"+position+".png");
			        FileOutputStream fOutStream = new FileOutputStream(tmpFile);
		
			        Bitmap b = null;
		            // Aims for a bitmap near one third of the screen in each dimension, e.g.
		            // 360x640 on a 1080x1920 screen.
		            b = decodeSampledBitmapFromStream(iStream, scr_width/3, scr_height/3);
		            b.compress(Bitmap.CompressFormat.PNG, 100, fOutStream);
		            fOutStream.flush();
		            fOutStream.close();
					
			        HashMap<String,Object> mapRet = new HashMap<String, Object>();
			        // Result carries the file path and row index for onPostExecute; null is
			        // returned only on failure.
			        mapRet.put(TAG_WEBCAM_IMAGENAME, tmpFile.getPath());
			        mapRet.put("position", position);
			        return mapRet;
		        
			} catch (Exception e) {
				// Any failure, whether URL, network, file or decode, is sent to analytics and
				// leaves the row on its placeholder.
				Tracker t = ((MeteoBellaria) activity.getApplication()).getTracker(MeteoBellaria.TrackerName.APP_TRACKER);
    			t.send(new HitBuilders.ExceptionBuilder()
    		    .setDescription( new StandardExceptionParser(activity.getApplicationContext(), null).getDescription(Thread.currentThread().getName(), e))
    		    .setFatal(false)
    		    .build());
    			download_error = true;
				return null;
			}	     
		}
		
		@Override
	    protected void onPostExecute(HashMap<String, Object> result) {
			// The user has left the app: its views and dialog are gone.
			if (getActivity() == null)
				return;
			// On success the list task leaves the dialog showing while image tasks run. The first
			// image task to finish, whether it succeeded or failed, dismisses it.
			if(pDialog.isShowing()){
				pDialog.dismiss();
			}

			// Guards the null result returned on failure.
			if(!download_error) {
				String path = (String) result.get(TAG_WEBCAM_IMAGENAME);
				int position = (Integer)result.get("position");
				// The row index is applied to whatever adapter the ListView holds when this runs.
				SimpleAdapter adapter = (SimpleAdapter) mListView.getAdapter();
				HashMap<String,Object> hm = (HashMap<String,Object>)adapter.getItem(position);
				//set the new image path
				hm.put(TAG_WEBCAM_IMAGENAME, path);	
				hm.put("img_loaded","1");
				// Rebinding makes SimpleAdapter load the new file path into the row's ImageView.
				adapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * The view argument is not used; only the string resource id decides the screen name sent.
	 */
	private void setupAppview(View v,int strId) {
		String path = getString(strId);
		Tracker t = ((MeteoBellaria) getActivity().getApplication()).getTracker(MeteoBellaria.TrackerName.APP_TRACKER);
		t.setScreenName(path);
		t.send(new HitBuilders.AppViewBuilder().build());
	}

}
