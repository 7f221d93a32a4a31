/*
 * Shows a notification for each broadcast, with the intent's "msg" extra as both collapsed and
 * expanded text and the app label as title. Tapping it opens a view intent for this package's
 * app-link scheme in a new task, and the notification then clears itself. It always posts with id
 * 10000, so a newer message replaces the previous one.
 */
package com.seltebex.texaspoker.purchase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class ChampionshipReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra("msg");
        String title_name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

        Intent resultIntent = new Intent();
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.setPackage(context.getPackageName());
        resultIntent.setAction(Intent.ACTION_VIEW);
        resultIntent.setData(Uri.parse("seltebex-texaspoker-applink:"));
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0, so the one
        // attached here is newly created.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        String channelId = context.getPackageName();

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId);

        Resources res = context.getResources();
        // Icons are looked up by resource name at run time; getIdentifier returns 0 when a name is
        // missing.
        int notificationLogoId = res.getIdentifier("notifiaction_logo", "drawable", context.getPackageName());
        int appIconId = res.getIdentifier("app_icon", "drawable", context.getPackageName());
        Bitmap largeIcon = BitmapFactory.decodeResource(res, appIconId);

        notification.setLargeIcon(largeIcon);
        notification.setContentTitle(title_name);
        notification.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        notification.setAutoCancel(true);
        notification.setDefaults(Notification.DEFAULT_ALL);
        notification.setContentText(msg);
        // From Lollipop on, the small icon uses the separate notifiaction_logo drawable plus an
        // accent color; older versions reuse the app icon.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setSmallIcon(notificationLogoId);
            notification.setColor(0xFF219DEC);
        } else {
            notification.setSmallIcon(appIconId);
        }
        notification.setContentIntent(pendingIntent);
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later need a channel; its id is the package name, matching the builder,
        // and creating an existing id again does not add a second channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Poker", NotificationManager.IMPORTANCE_DEFAULT);
            nManager.createNotificationChannel(channel);
        }

        nManager.notify(10000, notification.build());
    }
}
