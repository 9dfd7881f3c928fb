/*
 * Handles incoming cloud messages on an IntentService worker thread and turns each data message
 * into one notification that opens MainActivity. The message's tipo extra chooses both the
 * notification text and the action set on the launch intent. onHandleIntent filters by message
 * type and picks the text, and sendNotification builds and posts the notification.
 */
package com.gardanor.meteobellaria;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public static final String TAG = "GCM Meteo Bellaria";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Send-error and deleted messages, and intents with empty extras, produce no notification;
		// tipo previsione gets the forecast text and any other tipo gets the alert text.
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// Errore di invio: nessuna notifica
				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				// Messaggi cancellati: nessuna notifica
				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Tratto i messaggi con "sendNotification"
				if (extras.getString("tipo").equals("previsione")) sendNotification("Previsioni aggiornate. Consultale subito!", extras.getString("tipo"));
				else sendNotification("Attenzione! Emesso nuovo avviso meteo.", extras.getString("tipo"));
			}
		}
		// Runs on every path, including ignored messages, to signal that the wakefully started
		// intent is finished.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String msg, String tipo) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent_notifica = new Intent(this, MainActivity.class);
		
		// Only previsione and allerta set an action and extra; any other tipo opens MainActivity
		// with neither.
		if (tipo.equals("previsione")) {
			intent_notifica.setAction("AperturaTabPrevisione");
			intent_notifica.putExtra("tipo", tipo);
		}
		else if (tipo.equals("allerta")) { 
			intent_notifica.setAction("AperturaTabAllerta");
			intent_notifica.putExtra("tipo", tipo);
		}

		// With request code 0 and flags 0, an existing matching PendingIntent for the same action
		// is reused rather than replaced.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent_notifica, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_stat_gcm)
				.setContentTitle("Meteo Bellaria").setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		// The fixed NOTIFICATION_ID makes each new notification replace the previous one instead
		// of stacking.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
