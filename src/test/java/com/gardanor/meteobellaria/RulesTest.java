/*
 * Tests the rules of the data classes directly. It covers the WeatherData fallbacks and parsing,
 * the choice of icon and background by hour, the ForecastData XML parsing, and the GET, POST and
 * failure cases of ServiceHandler against the servers.
 */
package com.gardanor.meteobellaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

public class RulesTest extends AppTest {

	@Test
	public void weatherDataKeepsItsFallbacksForAShortRecord() {
		WeatherData data = new WeatherData();
		// A 51-field record is one short of the 52 fields that realtime builds, and a null record
		// gives nothing; neither one may replace the "N.D." and "wdir" defaults.
		data.setData(new String[51]);
		data.setData(null);
		assertEquals("N.D.", data.getTemp());
		assertEquals("N.D.", data.getLastUpdate());
		assertEquals("wdir", data.getWindDirIcon());
	}

	@Test
	public void uvIndexIsLine72WithoutItsThreeCharacterPrefix() {
		WeatherData data = new WeatherData();
		String[] lines = new String[72];
		lines[71] = "UV";
		// Index 71 holding only "UV" has nothing after the three-character prefix, and a 71-line
		// array has no index 71, so neither call sets the index.
		data.setUVIndexData(lines);
		data.setUVIndexData(new String[71]);
		assertNull(data.getUvIndex());
		lines[71] = "UV=5.5";
		data.setUVIndexData(lines);
		// "UV=5.5" without its first three characters, "UV=", gives "5.5".
		assertEquals("5.5", data.getUvIndex());
	}

	@Test
	public void windDirectionIconsUseTheSixteenItalianCodes() {
		WeatherData data = new WeatherData();
		// Codes match regardless of case, as "sso" shows, and west is "O"; the English "W" and
		// "NW" fall back to the plain "wdir" icon.
		assertEquals("wdir_nne", data.getWindDir("NNE"));
		assertEquals("wdir_sso", data.getWindDir("sso"));
		assertEquals("wdir_o", data.getWindDir("O"));
		assertEquals("wdir", data.getWindDir("W"));
		assertEquals("wdir", data.getWindDir("NW"));
	}

	@Test
	public void conditionIconsAndBackgroundsFollowTheHourAndExistAsDrawables() {
		// The hour decides between day and night. Clear is clear_d at 8 but clear_n at 20,
		// partlycloudy is a night icon at 7, and sunny at 19 still takes the day background. An
		// unlisted icon keeps its name and gets the default widget background.
		String[][] cases = {
				// icon, hour, actual icon, background, secondary colour
				{ "clear", "8", "clear_d", "bg_widget_clear_d", "#000000" },
				{ "clear", "20", "clear_n", "bg_widget_clear_n", "#FFFFFF" },
				{ "sunny", "19", "sunny", "bg_widget_clear_d", "#000000" },
				{ "partlycloudy", "7", "partlycloudy_n", "bg_widget_partly_n", "#FFFFFF" },
				{ "haze", "12", "haze", "bg_widget_partly_d", "#FFFFFF" },
				{ "mostlycloudy", "12", "mostlycloudy_d", "bg_widget_cloudy", "#FFFFFF" },
				{ "tstorms", "12", "tstorms", "bg_widget_rain", "#FFFFFF" },
				{ "sleet", "12", "sleet", "bg_widget_snow", "#FFFFFF" },
				{ "fog", "12", "fog", "bg_widget_fog", "#FFFFFF" },
				{ "unknown", "0", "unknown", "widget_background", "#FFFFFF" } };
		Context context = RuntimeEnvironment.getApplication();
		for (String[] c : cases) {
			WeatherData data = new WeatherData();
			data.buildActualIcon(c[0], c[1]);
			data.buildActualBackground(c[0], c[1]);
			assertEquals(c[2], data.getActualIcon());
			assertEquals(c[3], data.getActualBackground());
			assertEquals(c[4], data.getSecondaryColor());
			// The primary colour stays white in every case; only the secondary colour changes,
			// turning black on the clear day backgrounds.
			assertEquals("#FFFFFF", data.getPrimaryColor());
			for (String drawable : new String[] { c[2], c[3] }) {
				// getIdentifier gives 0 for a missing resource, so each chosen name must exist as
				// a drawable.
				assertNotEquals(drawable, 0, context.getResources().getIdentifier(drawable, "drawable", context.getPackageName()));
			}
		}
	}

	private static ForecastData forecast(String slots) throws Exception {
		ForecastData data = new ForecastData();
		// Wraps the slots in a root previsione element and parses them from memory, so each test
		// lists only its slots.
		data.getXmlData(new ByteArrayInputStream(("<?xml version=\"1.0\"?>\n<previsione>" + slots + "</previsione>").getBytes("UTF-8")));
		return data;
	}

	@Test
	public void forecastSkipsUnknownElementsAndSlotIconsButNotAnUnknownSlotsText() throws Exception {
		ForecastData data = forecast("<altro><x>1</x></altro><previsioni id=\"giorno9\"><icona>01.png</icona></previsioni>"
				+ "<previsioni id=\"giorno1\"><extra><a>1</a></extra><tmin>4</tmin><tmax/></previsioni>");
		// Unknown elements and their children are skipped. An empty tmax reads as "", and giorno1,
		// which has no icona, gives null.
		assertEquals("4", data.getTMin("giorno1"));
		assertEquals("", data.getTMax("giorno1"));
		assertNull(data.getIcona("giorno1"));
		// giorno9 is not a slot the parser knows, yet its icona still reads as "" rather than
		// null.
		assertEquals("", data.getIcona("giorno9"));
		try {
			// A text element such as data inside an unknown slot makes parsing fail with
			// XmlPullParserException.
			forecast("<previsioni id=\"giorno9\"><data>x</data></previsioni>");
			fail("the text of an unknown slot is left unread");
		} catch (XmlPullParserException expected) {
		}
	}

	@Test
	public void forecastIconsAreNamedFromTheirFileNames() throws Exception {
		ForecastData data = forecast("<previsioni id=\"tendenza\"><icona>07.png</icona></previsioni>"
				+ "<previsioni id=\"giorno1\"><icona>08.png</icona></previsioni>"
				+ "<previsioni id=\"giorno2\"><icona>09.png</icona></previsioni>"
				+ "<previsioni id=\"giorno3\"><icona/></previsioni>");
		// 07.png and 08.png both map to "nuvoloso"; 09.png and an empty icona give "unknown".
		assertEquals("nuvoloso", data.getIcona("tendenza"));
		assertEquals("nuvoloso", data.getIcona("giorno1"));
		assertEquals("unknown", data.getIcona("giorno2"));
		assertEquals("unknown", data.getIcona("giorno3"));
	}

	@Test
	public void serviceHandlerSendsParametersByGetAndPostAndGivesNullOnFailure() throws Exception {
		put("conditions.example/get_wu_conditions.php/riccione.json", "{\"icon\": \"fog\"}");
		ServiceHandler sh = new ServiceHandler();
		// The server answers with riccione.json, the file named after the location value, so
		// getting its content back shows the parameter went out in the query string.
		assertEquals("{\"icon\": \"fog\"}", sh.makeServiceCall("http://conditions.example/get_wu_conditions.php", 1,
				Collections.<NameValuePair>singletonList(new BasicNameValuePair("location", "riccione"))));

		// The register endpoint returns the regId it received, so getting "id 1&2" back shows that
		// the space and the '&' survived form encoding in the POST body.
		assertEquals("id 1&2", sh.makeServiceCall("https://apps-server.example/weather/gcm_register.php", 2, Arrays.<NameValuePair>asList(
				new BasicNameValuePair("action", "attiva_notifiche"), new BasicNameValuePair("regId", "id 1&2"))));

		// No file was put for the alerts host, so the request fails and the result is null.
		assertNull(sh.makeServiceCall("http://alerts.example/weather/get_allerte.php", 1));
	}
}
