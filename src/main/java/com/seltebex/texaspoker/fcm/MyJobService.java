/*
 * Finishes the picture notifications scheduled by MyFirebaseMessagingService. onStartJob copies
 * the job's extras into fields, and loadBitmap captures them and downloads both pictures on an
 * AsyncTask. onPostExecute then posts the notification and reports the job finished. The layout
 * used depends on which of the two pictures arrived.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.seltebex.texaspoker.CommonTools;

import java.io.InputStream;
import java.net.URL;

public class MyJobService extends JobService {
	
	/**
	 * Hold the latest job's extras only until loadBitmap copies them into locals.
	 */
	private String title, content, picUrl, bigPicUrl, msg;
	private int vtype;
	
    @Override
    public boolean onStartJob(JobParameters job) {
    	CommonTools.logDebug("UnityPlugin", "Performing long running task in scheduled job");

        // The images are loaded off the main thread; the job finishes once the notification is shown.
        Bundle bd = job.getExtras();
        // Returning true tells the dispatcher the work continues in the background and ends with
        // jobFinished; with no extras there is nothing to do, so false ends the job at once.
        if (bd != null) {
        	title = bd.getString("title");
            content = bd.getString("content");
            picUrl = bd.getString("picUrl");
            bigPicUrl = bd.getString("bigPicUrl");
            msg = bd.getString("bundle");
            vtype = bd.getInt("vtype");
            
            CommonTools.logDebug("UnityPlugin", "onStartJob picUrl: "+picUrl);
            
            

            loadBitmap(job);
            
            return true;
        }
        return false;
    }
    
    private void loadBitmap(final JobParameters job) {
        // this job's own texts: the next job sets the fields again before these pictures are loaded
        final String title = this.title, content = this.content, msg = this.msg;
        final int vtype = this.vtype;
        new AsyncTask<String, Void, Bitmap []>() {
            @Override
            protected Bitmap [] doInBackground(String... params) {
                // Slot 0 holds the picture from "picUrl" and slot 1 the one from "bigPicUrl"; an
                // empty URL leaves its slot null.
                Bitmap [] targetBitmap = new Bitmap[2];
                CommonTools.logDebug("UnityPlugin", "params[0]: "+params[0]+"params[1]: "+params[1]);
            	// Both downloads share one try, so a failure on the first URL skips the second and
            	// leaves both slots null, while a failure on the second keeps the first.
            	try {
					if (!TextUtils.isEmpty(params[0])) {
						URL url_0 = new URL(params[0]);
						InputStream is_0 = url_0.openStream();
						targetBitmap[0] = BitmapFactory.decodeStream(is_0);
					}
					
					if (!TextUtils.isEmpty(params[1])) {
						URL url_1 = new URL(params[1]);
						InputStream is_1 = url_1.openStream();
						targetBitmap[1] = BitmapFactory.decodeStream(is_1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
                
                return targetBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap [] bitmaps) {
                // Runs on the main thread after the downloads; passing false to jobFinished asks
                // the dispatcher not to reschedule.
                sendNotification(title, content, bitmaps, msg, vtype);
                jobFinished(job, false);
            }
            
            @Override
            protected void onCancelled(Bitmap []bitmaps) {
                // A cancelled task must still end the job, because no onPostExecute follows.
                jobFinished(job, false);
            }
        }.execute(picUrl, bigPicUrl);
    }
    
    /**
     * Builds the same tap intent, icons and channel as the messaging service's version, and
     * differs only in how the two bitmaps choose the style.
     */
    private void sendNotification(String title, String messageBody, Bitmap []bitmaps, String extraData, int id) {
		Resources rs = getResources();
		int smallId = rs.getIdentifier("notifiaction_logo", "drawable", getPackageName());
		int largeId = rs.getIdentifier("app_icon", "drawable", getPackageName());
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		CommonTools.logDebug("UnityPlugin", "getPackageName(): "+getPackageName());
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.setPackage(getPackageName());
		intent.setAction("android.intent.action.VIEW");

		Uri data = Uri.parse("seltebex-texaspoker-applink:");

		intent.setData(data);



		intent.putExtra(GcmConstants.GCM_INTENT, extraData);

		// FLAG_CANCEL_CURRENT makes the tap carry this job's message rather than extras left from
		// an earlier notification.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		String channelId = getPackageName();
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(messageBody);
		
		notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(rs, largeId));
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setAutoCancel(true);
		
		notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
		if (Build.VERSION.SDK_INT >= 21) {
			notificationBuilder.setSmallIcon(smallId);
			notificationBuilder.setColor(0xFF219DEC);
		} else {
			notificationBuilder.setSmallIcon(largeId);
		}
		
		try {
			// Cases by which pictures are present: neither gives the text style; only slot 1 gives
			// a big-picture style; only slot 0 gives the custom notice_view; both give notice_view
			// collapsed and notice_view_big expanded. For example, a message with only "bigbgurl"
			// that downloads lands in the second case.
			if (bitmaps == null || (bitmaps[0] == null && bitmaps[1] == null)) {
				NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
				bigTextStyle.bigText(messageBody);
				notificationBuilder.setStyle(bigTextStyle);
			}else if (bitmaps[0] == null &&  bitmaps[1] != null) {
				NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle();
				notificationStyle.bigPicture(bitmaps[1]);
				notificationStyle.setBigContentTitle(title);
				notificationStyle.setSummaryText(messageBody);
				
				notificationBuilder.setStyle(notificationStyle);
			}else if (bitmaps[0] != null &&  bitmaps[1] == null) {
				RemoteViews remoteViews = new RemoteViews(getPackageName(), rs.getIdentifier("notice_view", "layout", getPackageName()));
				remoteViews.setTextViewText(rs.getIdentifier("notice_title", "id", getPackageName()), title);
				remoteViews.setTextViewText(rs.getIdentifier("notice_content", "id", getPackageName()), messageBody);
				remoteViews.setImageViewResource(rs.getIdentifier("notice_icon", "id", getPackageName()), largeId);
				remoteViews.setImageViewBitmap(rs.getIdentifier("notice_bg", "id", getPackageName()), bitmaps[0]);
				
				notificationBuilder.setContent(remoteViews);
			}else if (bitmaps[0] != null &&  bitmaps[1] != null) {
				RemoteViews remoteViews = new RemoteViews(getPackageName(), rs.getIdentifier("notice_view", "layout", getPackageName()));
				remoteViews.setTextViewText(rs.getIdentifier("notice_title", "id", getPackageName()), title);
				remoteViews.setTextViewText(rs.getIdentifier("notice_content", "id", getPackageName()), messageBody);
				remoteViews.setImageViewResource(rs.getIdentifier("notice_icon", "id", getPackageName()), largeId);
				remoteViews.setImageViewBitmap(rs.getIdentifier("notice_bg", "id", getPackageName()), bitmaps[0]);
				
				// The expanded layout sets only the icon and the slot 1 background, no texts.
				RemoteViews bigRemoteViews = new RemoteViews(getPackageName(), rs.getIdentifier("notice_view_big", "layout", getPackageName()));
				bigRemoteViews.setImageViewResource(rs.getIdentifier("notice_icon", "id", getPackageName()), largeId);
				bigRemoteViews.setImageViewBitmap(rs.getIdentifier("notice_bg", "id", getPackageName()), bitmaps[1]);
				
				notificationBuilder.setContent(remoteViews);
				notificationBuilder.setCustomContentView(remoteViews);
				notificationBuilder.setCustomBigContentView(bigRemoteViews);
			}
		} catch (Exception e) {
			// Any exception while building a style falls back to plain expandable text, so the
			// notification is still posted.
			e.printStackTrace();
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(messageBody);
			notificationBuilder.setStyle(bigTextStyle);
		}
		
		
		
		// Android O and later need the channel to exist before notify.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(channelId, "Poker", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The view type is the notification ID, so a later message with the same type replaces
		// this one.
		notificationManager.notify(id, notificationBuilder.build());
	}

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning false means a job stopped by the system is not retried.
        return false;
    }

}
