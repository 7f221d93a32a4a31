/*
 * Turns an FCM data message into a local notification. onMessageReceived pulls the JSON string
 * under the "texas" key, and parseMsg reads the alert text from its "aps" object plus the title,
 * view type and two picture URLs. With no picture URLs it posts the notification at once through
 * sendNotification. With either URL it hands the fields to MyJobService through a
 * FirebaseJobDispatcher job, which downloads the pictures and posts the notification itself. The
 * view type doubles as the notification ID.
 */
package com.seltebex.texaspoker.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seltebex.texaspoker.CommonTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = "UnityPlugin";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		CommonTools.logDebug(TAG, "From: "
				+ remoteMessage.getFrom());
		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			// A notification payload is only logged here; it is not turned into a notification by
			// this method.
			CommonTools.logDebug(TAG, "Message Notification Body: "
					+ remoteMessage.getNotification().getTitle()
					+ remoteMessage.getNotification().getBody());
		}

		// The data payload carries the message shown as a local notification.
		if (remoteMessage.getData().size() > 0) {
			CommonTools.logDebug(TAG, "Message data payload: "
					+ remoteMessage.getData());
			// A missing "texas" key gives null, which parseMsg ignores.
			String msg = remoteMessage.getData().get(GcmConstants.GCM_JSON_TEXAS);
			CommonTools.logDebug(TAG, "Message data "+GcmConstants.GCM_JSON_TEXAS+": "+msg);
			parseMsg(msg);
		}

	}

	

	/**
	 * Create and show a notification containing the received FCM message.
	 *
	 * @param messageBody
	 *            FCM message body received.
	 */
	private void sendNotification(String title, String messageBody, String picUrl, String extraData, int id) {
		Resources rs = getResources();
		// getIdentifier looks resources up by name and returns 0 when none exists.
		int smallId = rs.getIdentifier("notifiaction_logo", "drawable", getPackageName());
		int largeId = rs.getIdentifier("app_icon", "drawable", getPackageName());
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		CommonTools.logDebug(TAG, "getPackageName(): "+getPackageName());
		Intent intent = new Intent();
		// NEW_TASK is needed to start an activity from a service context; CLEAR_TASK makes the
		// opened activity start a fresh task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.setPackage(getPackageName());
		intent.setAction("android.intent.action.VIEW");

		// The data URI together with the package restriction routes the tap to an activity of this
		// package that handles this URI.
		Uri data = Uri.parse("seltebex-texaspoker-applink:");

		intent.setData(data);



		// The whole raw JSON message rides along, so the opened activity can read it under
		// GcmConstants.GCM_INTENT.
		intent.putExtra(GcmConstants.GCM_INTENT, extraData);

		// FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so the tap
		// carries this message's extras rather than an earlier one's.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		// The package name serves as the channel ID; the same ID is used for the builder and for
		// the channel created below.
		String channelId = getPackageName();
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(messageBody);
		
		notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(rs, largeId));
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setAutoCancel(true);
		
		notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
		// API 21 and later get the separate small logo and an ARGB accent color; older versions
		// reuse the app icon as the small icon.
		if (Build.VERSION.SDK_INT >= 21) {
			notificationBuilder.setSmallIcon(smallId);
			notificationBuilder.setColor(0xFF219DEC);
		} else {
			notificationBuilder.setSmallIcon(largeId);
		}
		
		// Style choice: no URL, no decodable picture or a failed download gives expandable text; a
		// picture taller than 300 pixels gives a big-picture style; a shorter one fills the custom
		// notice_view layout as its background.
		if (TextUtils.isEmpty(picUrl)) {
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(messageBody);
			notificationBuilder.setStyle(bigTextStyle);
			
		}else{
			try {
				URL myFileUrl = new URL(picUrl);
				// The download runs on the calling thread, which therefore must not be the main
				// thread.
				InputStream is = myFileUrl.openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				if (bitmap != null) {
					if (bitmap.getHeight() > 300) {
						NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle();
						notificationStyle.bigPicture(bitmap);
						notificationStyle.setBigContentTitle(title);
						notificationStyle.setSummaryText(messageBody);
						
						notificationBuilder.setStyle(notificationStyle);
					}else{
						RemoteViews remoteViews = new RemoteViews(getPackageName(), rs.getIdentifier("notice_view", "layout", getPackageName()));
						remoteViews.setTextViewText(rs.getIdentifier("notice_title", "id", getPackageName()), title);
						remoteViews.setTextViewText(rs.getIdentifier("notice_content", "id", getPackageName()), messageBody);
						remoteViews.setImageViewResource(rs.getIdentifier("notice_icon", "id", getPackageName()), largeId);
						remoteViews.setImageViewBitmap(rs.getIdentifier("notice_bg", "id", getPackageName()), bitmap);
						
						notificationBuilder.setContent(remoteViews);
					}
				}else{
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(messageBody);
					notificationBuilder.setStyle(bigTextStyle);
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				
				NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
				bigTextStyle.bigText(messageBody);
				notificationBuilder.setStyle(bigTextStyle);
			}
			
			
		}
		
		// Android O and later need the channel to exist before notify; creating it again with the
		// same ID does not duplicate it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(channelId, "Poker", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Notifications sharing an ID replace each other, so messages with the same view type show
		// only the latest.
		notificationManager.notify(id, notificationBuilder.build());
	}
	
	
	
	private void parseMsg(String msg) {
		if (TextUtils.isEmpty(msg)) return;
		CommonTools.logDebug(TAG, "parseMsg:"+msg);
		try {
			JSONObject jsonObject = new JSONObject(msg);
			// optJSONObject returns null when "aps" is absent; the following call then throws, and
			// the catch drops the message.
			JSONObject aps = jsonObject.optJSONObject(GcmConstants.GCM_JSON_APS);
			
			String content = aps.optString(GcmConstants.GCM_JSON_ALERT);
			String title = jsonObject.optString(GcmConstants.GCM_JSON_TITLE);
			// The view type becomes both the notification ID and part of the job tag; a missing
			// "vtype" reads as 0.
			int id = jsonObject.optInt(GcmConstants.GCM_JSON_VIEWTYPE);
			String bgRemoteUrl = jsonObject.optString(GcmConstants.GCM_JSON_PIC_URL);
			String bigbgRemoteUrl = jsonObject.optString("bigbgurl");
			CommonTools.logDebug(TAG, "parseMsg------------111:"+msg+" title: "+title+" viewType: "+id);
			// With no picture URLs nothing needs downloading, so the notification is posted
			// directly; otherwise the job service does the download.
			if (TextUtils.isEmpty(bgRemoteUrl) && TextUtils.isEmpty(bigbgRemoteUrl)) {
				sendNotification(title, content, bgRemoteUrl, msg, id);
			}else{
				scheduleJob(title, content, bgRemoteUrl, bigbgRemoteUrl, msg, id);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The bundle keys must match those that onStartJob in MyJobService reads.
	 */
	private void scheduleJob(String title, String content, String remoteUrl_0, String remoteUrl_1, String msg, int viewType) {
		FirebaseJobDispatcher firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
		String packageName = getPackageName();
		
		Bundle bd = new Bundle();
		bd.putString("title", title);
		bd.putString("content", content);
		bd.putString("picUrl", remoteUrl_0);
		bd.putString("bigPicUrl", remoteUrl_1);
		bd.putString("bundle", msg);
		bd.putInt("vtype", viewType);
		
		Job myJob = firebaseJobDispatcher.newJobBuilder()
				.setService(MyJobService.class)
				.setTag(new StringBuilder(String.valueOf(packageName)).append("FCM").append(viewType).toString())
				.setExtras(bd)
				.build();
		firebaseJobDispatcher.schedule(myJob);
	}

}
