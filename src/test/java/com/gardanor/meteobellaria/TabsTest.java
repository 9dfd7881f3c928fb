/*
 * Tests each of the four tabs end to end against the servers. Live data, forecast, alerts and
 * webcams must render what the servers return, a failed download must show an error toast, refresh
 * must download the visible tab again, and an offline tab must show a no-connection dialog. It
 * also checks that tabs survive being marked visible before they are attached, and the activity
 * being destroyed mid-download.
 */
package com.gardanor.meteobellaria;

import static com.gardanor.meteobellaria.StartApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class TabsTest extends AppTest {

	/**
	 * Server paths, host first, of the alert and webcam lists that several tests use.
	 */
	private static final String ALLERTE = "alerts.example/weather/get_allerte.php";
	private static final String WEBCAM = "webcam-service.example/meteobellaria/get_webcam.php";

	private MainActivity activity;

	/** Opens the app as the launcher does and swipes to the tab. */
	private <T> T tab(int position) {
		// Each call opens a new activity and keeps it in the field for later menu clicks, pager
		// moves and checks on started activities.
		activity = open(new Intent(Intent.ACTION_MAIN));
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
		// The unchecked cast hands each caller the fragment type it expects; mPrimary is the
		// fragment on screen after the swipe.
		return (T) activity.mAdapter.mPrimary;
	}

	@Test
	public void liveDataShowsTheReadingsTheUvIndexAndTodaysExtremes() throws Exception {
		put("station.example/stazione1/realtime.txt", realtime("12.3", "NNE"));
		StringBuilder parameters = new StringBuilder();
		// Fills P1 to P71 so that the UV line lands at index 71, the line the UV index is read
		// from; P73 comes after it.
		for (int i = 1; i <= 71; i++) {
			parameters.append("P").append(i).append("=0\n");
		}
		put("station.example/stazione2/dati/parameterlist.txt", parameters + "UV=2.4\nP73=1\n");

		DataLiveFragment live = tab(0);
		settle(() -> live.mAdapter != null);

		GridView grid = live.gridView;
		// Expected cell texts in grid order. The ninth cell, at index 8, is the UV index from
		// parameterlist.txt; the others come from the realtime record with their units added.
		String[] texts = { "12.3°", "1016.4 hPa", "78%", "11.2 km/h", "NNE", "1.2 mm", "8.6°", "12.9", "2.4" };
		assertEquals(texts.length, grid.getAdapter().getCount());
		for (int i = 0; i < texts.length; i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			assertEquals(texts[i], text(cell, R.id.gridText));
		}
		View uv = grid.getAdapter().getView(8, null, grid);
		assertEquals("Indice UV", text(uv, R.id.gridTitle));
		assertEquals(R.drawable.uvindex, image(uv, R.id.gridImage));
		// Today's extremes come from fields 26, 28 and 32 of the record, and the rain rate from
		// field 8 with "mm/h" added.
		assertEquals("13.8°", text(live.rootView, R.id.testo_tmax_today));
		assertEquals("6.1°", text(live.rootView, R.id.testo_tmin_today));
		assertEquals("38.9 km/h", text(live.rootView, R.id.testo_windgust_today));
		assertEquals("0.4 mm/h", text(live.rootView, R.id.testo_rainrate_today));
		assertEquals("Ultimo aggiornamento: 16/12/26 14:30:00", text(live.rootView, R.id.testo_last_update));
		// Showing the tab logs a screen view hit named after it.
		assertTrue(analytics().contains("screen=Dati live {type=screenview}"));
	}

	@Test
	public void aFailedLiveDownloadShowsTheErrorInsteadOfEmptyReadingsAndSendsAnExceptionHit() throws Exception {
		// Nothing was put on the station host, so the download fails.
		DataLiveFragment live = tab(0);
		settle(() -> ShadowToast.getLatestToast() != null);

		assertEquals("Errore di connessione", ShadowToast.getTextOfLatestToast());
		// No adapter is set and the last-update line stays empty, instead of the tab showing a
		// grid of blank readings.
		assertNull(live.gridView.getAdapter());
		assertEquals("", text(live.rootView, R.id.testo_last_update));
		// The failure is also logged as an Analytics exception hit.
		assertTrue(analytics().contains("type=exception"));
	}

	@Test
	public void aTabMarkedVisibleBeforeItIsAttachedDoesNotCrash() {
		// A stock FragmentPagerAdapter marks its first tab visible before the tab is attached.
		for (Fragment tab : new Fragment[] { new DataLiveFragment(), new PrevisioniFragment(), new AllerteFragment(), new WebcamFragment() }) {
			// Each tab must accept the visible hint while getActivity() is still null.
			tab.setUserVisibleHint(true);
		}
	}

	@Test
	public void leavingTheAppWhileTheTabsDownloadDoesNotCrash() throws Exception {
		put(WEBCAM, "{\"webcams\": [{\"webcam_description\": \"Porto\", \"webcam_imagename\": \"http://webcam-service.example/img/porto.png\"}]}");
		// AsyncTask background work is queued on this executor and runs only at runAll, so the
		// test decides when each download finishes.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		ViewPager pager = (ViewPager) app.get().findViewById(R.id.pager);
		pager.setCurrentItem(3);
		// Runs the webcam list download; idling the looper then delivers its result, which queues
		// the thumbnail download.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		// The webcam thumbnail, then the alerts, the forecast and the live data are downloading.
		pager.setCurrentItem(2);
		pager.setCurrentItem(1);
		pager.setCurrentItem(0);
		// The activity is destroyed while downloads are still queued; the four tasks then run and
		// deliver their results with no activity, and this must not crash.
		app.pause().stop().destroy();
		// The four tasks are the thumbnail download and the alerts, forecast and live downloads
		// started by the swipes.
		assertEquals(4, background.runAll());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void forecastShowsTheThreeDaysAndTheTrend() throws Exception {
		// The forecast has a trend, a giorno1 with every field, and a giorno3 with only a date and
		// an icon; giorno2 is absent.
		put("forecast.example/stazione1/lib/previsioni/previsioni.xml", "<?xml version=\"1.0\"?><previsione>"
				+ "<previsioni id=\"tendenza\"><data>16/12</data><testo_mattina>Stabile</testo_mattina><icona>01.png</icona></previsioni>"
				+ "<previsioni id=\"giorno1\"><data>Mercoledì</data><testo_mattina>Nubi</testo_mattina><testo_pomeriggio>Schiarite</testo_pomeriggio>"
				+ "<testo_sera>Sereno</testo_sera><icona>12.png</icona><mare>Mosso</mare><vento>Bora</vento>"
				+ "<tmin>5</tmin><tmax>12</tmax><tendmin>diminuzione</tendmin><tendmax>aumento</tendmax></previsioni>"
				+ "<previsioni id=\"giorno3\"><data>Venerdì</data><icona>22.png</icona></previsioni></previsione>");

		PrevisioniFragment forecast = tab(1);
		// Waits until giorno1's date is filled, which shows that the forecast has been rendered.
		settle(() -> text(forecast.rootView, R.id.data_giorno1).length() > 0);

		View v = forecast.rootView;
		// The trend's date is shown inside "Tendenza: (Aggiornato il ...)".
		assertEquals("Tendenza: (Aggiornato il 16/12)", text(v, R.id.data_tendenza));
		assertEquals("Stabile", text(v, R.id.testo_mattina_tendenza));
		// Icon files map to drawables: 01.png to sereno, 12.png to pioggia and 22.png to neve.
		assertEquals(R.drawable.sereno, image(v, R.id.icona_tendenza));
		assertEquals("Mercoledì", text(v, R.id.data_giorno1));
		assertEquals(R.drawable.pioggia, image(v, R.id.icona_giorno1));
		assertEquals("5", text(v, R.id.testo_tmin_giorno1));
		// The values of tendmin and tendmax choose the trend arrow drawables.
		assertEquals(R.drawable.temperature_diminuzione, image(v, R.id.icona_tendmin_giorno1));
		assertEquals("12", text(v, R.id.testo_tmax_giorno1));
		assertEquals(R.drawable.temperature_aumento, image(v, R.id.icona_tendmax_giorno1));
		assertEquals("Nubi", text(v, R.id.testo_mattina_giorno1));
		assertEquals("Schiarite", text(v, R.id.testo_pomeriggio_giorno1));
		assertEquals("Sereno", text(v, R.id.testo_sera_giorno1));
		assertEquals("Bora", text(v, R.id.testo_vento_giorno1));
		assertEquals("Mosso", text(v, R.id.testo_mare_giorno1));
		assertEquals("Venerdì", text(v, R.id.data_giorno3));
		assertEquals(R.drawable.neve, image(v, R.id.icona_giorno3));
		assertTrue(analytics().contains("screen=Previsioni {type=screenview}"));
	}

	@Test
	public void alertsShowOneRowEachWithABlankMidnight() throws Exception {
		// Two alerts; the second has the time "00:00", which its row must show as blank.
		put(ALLERTE, "{\"allerte\": ["
				+ "{\"allerta_titolo\": \"Vento\", \"allerta_data\": \"x\", \"allerta_giorno\": \"16\", \"allerta_mese\": \"Dicembre\","
				+ " \"allerta_ora\": \"14:00\", \"allerta_messaggio\": \"Raffiche\"},"
				+ "{\"allerta_titolo\": \"Mare\", \"allerta_data\": \"x\", \"allerta_giorno\": \"17\", \"allerta_mese\": \"Dicembre\","
				+ " \"allerta_ora\": \"00:00\", \"allerta_messaggio\": \"Mareggiate\"}]}");

		AllerteFragment allerte = tab(2);
		settle(() -> allerte.mListView.getAdapter() != null);

		ListAdapter rows = allerte.mListView.getAdapter();
		assertEquals(2, rows.getCount());
		View first = rows.getView(0, null, allerte.mListView);
		assertEquals("Vento", text(first, R.id.allertaTitolo));
		assertEquals("16", text(first, R.id.allertaGiorno));
		assertEquals("Dicembre", text(first, R.id.allertaMese));
		assertEquals("14:00", text(first, R.id.allertaOra));
		assertEquals("Raffiche", text(first, R.id.allertaMessaggio));
		assertEquals("", text(rows.getView(1, null, allerte.mListView), R.id.allertaOra));
		assertTrue(analytics().contains("screen=Allerte {type=screenview}"));
	}

	@Test
	public void emptyListsShowTheirEmptyViews() throws Exception {
		put(ALLERTE, "{\"allerte\": []}");
		put(WEBCAM, "{\"webcams\": []}");

		AllerteFragment allerte = tab(2);
		settle(() -> allerte.mListView.getAdapter() != null);
		// An empty list still gets an adapter, and the empty view is shown in place of rows.
		assertTrue(allerte.rootView.findViewById(R.id.empty_allerte).isShown());

		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
		WebcamFragment webcam = (WebcamFragment) activity.mAdapter.mPrimary;
		settle(() -> webcam.mListView.getAdapter() != null);
		assertTrue(webcam.rootView.findViewById(R.id.empty_webcam).isShown());
	}

	@Test
	public void webcamsShowThePlaceholderThenTheThumbnailWhichOpensFullScreen() throws Exception {
		// A 160x120 PNG is served as the first webcam's image; the second webcam points at a file
		// that does not exist.
		Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		put("webcam-service.example/img/porto.png", png.toByteArray());
		put(WEBCAM, "{\"webcams\": [{\"webcam_description\": \"Porto\", \"webcam_imagename\": \"http://webcam-service.example/img/porto.png\"},"
				+ "{\"webcam_description\": \"Spiaggia\", \"webcam_imagename\": \"http://webcam-service.example/img/missing.png\"}]}");

		WebcamFragment webcam = tab(3);
		settle(() -> webcam.mListView.getAdapter() != null);
		ListView list = webcam.mListView;
		assertEquals("Porto", text(list.getAdapter().getView(0, null, list), R.id.webcamDescription));
		// Until its thumbnail arrives a row shows the blank drawable, and tapping the row starts
		// nothing.
		assertEquals(R.drawable.blank, image(list.getAdapter().getView(0, null, list), R.id.webcamImg));
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());

		Map<String, Object> row = (Map<String, Object>) list.getAdapter().getItem(0);
		// The row map's img_loaded turns "1" once the row's image has been downloaded.
		settle(() -> "1".equals(row.get("img_loaded")));
		ImageView thumbnail = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.webcamImg);
		// The thumbnail of the 160-pixel source is drawn 40 pixels wide, and the full-screen view
		// below shows the same width.
		assertEquals(40, thumbnail.getDrawable().getIntrinsicWidth());
		// The missing image never loads, so its row stays at "0".
		assertEquals("0", ((Map<String, Object>) list.getAdapter().getItem(1)).get("img_loaded"));

		list.performItemClick(null, 0, 0);
		// Once the image is loaded, tapping the row starts FullImageActivity with the row's
		// description and image.
		Intent full = shadowOf(activity).getNextStartedActivity();
		FullImageActivity view = Robolectric.buildActivity(FullImageActivity.class, full).setup().get();
		assertEquals("Porto", text(view.getWindow().getDecorView(), R.id.fullImageDescription));
		ImageView image = (ImageView) view.findViewById(R.id.fullImage);
		assertEquals(40, image.getDrawable().getIntrinsicWidth());
		assertTrue(analytics().contains("screen=Webcam {type=screenview}"));
	}

	@Test
	public void refreshDownloadsTheTabOnScreenAgain() throws Exception {
		put("station.example/stazione1/realtime.txt", realtime("12.3", "N"));
		// An empty parameter list still lets the live tab show its readings.
		put("station.example/stazione2/dati/parameterlist.txt", "");
		DataLiveFragment live = tab(0);
		settle(() -> live.mAdapter != null);
		Object before = live.mAdapter;

		put("station.example/stazione1/realtime.txt", realtime("15.0", "N"));
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		// Refresh builds a new adapter, so a different instance shows that the second download has
		// finished; its first cell then reads 15.0°.
		settle(() -> live.mAdapter != before);
		assertEquals("15.0°", text(live.gridView.getAdapter().getView(0, null, live.gridView), R.id.gridText));
	}

	@Test
	public void aTabShownOfflineTellsThatNoConnectionWasFound() throws Exception {
		tab(0);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, ConnectionDetector reports no connection, so the forecast tab
		// finds none when it is shown.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Nessuna connessione trovata"));
		// Pressing the positive button closes the dialog once the main looper has run.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}
