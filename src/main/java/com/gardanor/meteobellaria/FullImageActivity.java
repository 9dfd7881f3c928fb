/*
 * Shows a picture read from a local file full screen, with its caption; both come in as intent
 * extras from the screen that starts it.
 */
package com.gardanor.meteobellaria;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a webcam image, cached by WebcamFragment, full screen with its description.
 */
public class FullImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_image);

		Bundle extras = getIntent().getExtras();
		ImageView image = (ImageView) findViewById(R.id.fullImage);
		// The extra is a file path, not a URL, so the image must already be on disk; decodeFile
		// gives null for an unreadable file, which leaves the view empty.
		image.setImageBitmap(BitmapFactory.decodeFile(extras.getString("webcam_imagename")));
		TextView description = (TextView) findViewById(R.id.fullImageDescription);
		description.setText(extras.getString("webcam_description"));
	}
}
