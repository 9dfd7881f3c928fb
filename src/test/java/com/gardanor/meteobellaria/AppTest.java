/*
 * Base class for the app's Robolectric tests. Before each test it starts the servers on a fresh
 * temporary folder, and it stops them afterwards; tests place server responses in that folder with
 * put. It also offers helpers to build a realtime.txt record, launch MainActivity, read a view's
 * text or drawable resource, and collect logged Analytics hits.
 */
package com.gardanor.meteobellaria;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Runs the app under Robolectric against the stand-in servers, on each test's own data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	StandInServers servers;

	@Before
	public void startServers() throws IOException {
		servers = StandInServers.start(data.getRoot());
	}

	@After
	public void stopServers() {
		servers.stop();
	}

	/** Puts a file on the stand-in server of a host, at "host/path". */
	void put(String hostAndPath, byte[] content) throws IOException {
		// The first path segment names the host, so "station.example/stazione1/realtime.txt" is
		// the file behind /stazione1/realtime.txt on that host, in the folder the servers were
		// started on.
		File file = new File(data.getRoot(), hostAndPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	void put(String hostAndPath, String content) throws IOException {
		put(hostAndPath, content.getBytes("UTF-8"));
	}

	/** A realtime.txt record of 52 fields with the given temperature and wind direction. */
	static String realtime(String temp, String windDir) {
		// Unset fields are "0". The live tab shows, for example, index 2 as the temperature
		// "12.3°", index 10 with the unit at 15 as "1016.4 hPa", and 26 and 28 as today's maximum
		// and minimum.
		String[] f = new String[52];
		Arrays.fill(f, "0");
		f[0] = "16/12/26";
		f[1] = "14:30:00";
		f[2] = temp;
		f[3] = "78";
		f[4] = "8.6";
		f[5] = "11.2";
		f[8] = "0.4";
		f[9] = "1.2";
		f[10] = "1016.4";
		f[13] = "km/h";
		f[15] = "hPa";
		f[26] = "13.8";
		f[28] = "6.1";
		f[30] = "24.1";
		f[32] = "38.9";
		f[34] = "1017.2";
		f[36] = "1014.9";
		f[41] = "12.9";
		f[51] = windDir;
		return String.join(" ", f);
	}

	MainActivity open(Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so the pager has
		// laid out its first pages when this returns.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static int image(View root, int id) {
		// Gives the resource id that the ImageView's drawable was created from, so tests can
		// compare it with R.drawable values.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String analytics() {
		StringBuilder hits = new StringBuilder();
		// Collects the messages logged under the "Analytics" tag, one per line, so tests can
		// search them for screen view and exception hits.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			hits.append(item.msg).append('\n');
		}
		return hits.toString();
	}
}
