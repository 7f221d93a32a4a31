/*
 * Drives the app's push and reminder notifications under Robolectric and checks what gets posted.
 * push() hands a JSON payload, under the texas extra, to MyFirebaseMessagingService. A payload
 * with only text is posted at once, with its vtype as the notification id. One with bgurl or
 * bigbgurl instead starts MyJobService, which loads the pictures and posts later. Reminders go
 * through UnityPlugin.sendNotifaction, which sets an alarm whose PendingIntent posts the
 * notification when sent. Pictures are temporary PNG files of differing heights, so the inflated
 * views show which one was used.
 */
package com.seltebex.texaspoker.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;
import com.google.firebase.iid.FirebaseInstanceId;
import com.seltebex.texaspoker.PluginTestBase;
import com.seltebex.texaspoker.purchase.UnityPlugin;
import java.io.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

public class PushTest extends PluginTestBase {
    /**
     * The template extra holds the style's class name, so styles are compared by this string.
     */
    private static final String BIG_TEXT = Notification.BigTextStyle.class.getName();
    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification posted(int id) {
        return notifications().getNotification(id);
    }

    private int res(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /**
     * The alert under aps becomes the text, title becomes the title and vtype becomes the
     * notification id. more is pasted inside the object, so it must start with a comma or be
     * empty.
     */
    private static String payload(int id, String more) {
        return "{\"aps\":{\"alert\":\"Chips!\"},\"title\":\"Bonus\",\"vtype\":" + id + more + "}";
    }

    private static void push(String payload) {
        Intent i = new Intent().putExtra("texas", payload).putExtra("from", "sender");
        Robolectric.buildService(MyFirebaseMessagingService.class, i).create().startCommand(0, 1);
    }

    /**
     * Width is fixed at 32 and only the height differs: 8 for a small picture and 32 for a big one
     * in these tests. Returns a file: URI.
     */
    private static String png(int height) throws IOException {
        File f = File.createTempFile("pic", ".png");
        f.deleteOnExit();
        try (OutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(32, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f.toURI().toString();
    }

    /**
     * The messaging service posts nothing itself. Its next started service must be MyJobService,
     * which is run by hand and polled until it posts.
     */
    private Notification pictures(int id, String small, String big) throws Exception {
        push(payload(id, ",\"bgurl\":\"" + small + "\",\"bigbgurl\":\"" + big + "\""));
        assertNull(posted(id));
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(MyJobService.class.getName(), job.getComponent().getClassName());
        Robolectric.buildService(MyJobService.class, job).create().startCommand(0, 1);
        idleUntil(() -> posted(id) != null);
        Notification n = posted(id);
        assertEquals("Bonus", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chips!", n.extras.getString(Notification.EXTRA_TEXT));
        return n;
    }

    /**
     * Inflates the RemoteViews and checks the height of the notice_bg image to tell which picture
     * was loaded.
     */
    private View shown(RemoteViews views, String layout, int pictureHeight) {
        assertEquals(res(layout, "layout"), views.getLayoutId());
        View v = views.apply(app, null);
        ImageView bg = v.findViewById(res("notice_bg", "id"));
        assertEquals(pictureHeight, ((BitmapDrawable) bg.getDrawable()).getBitmap().getHeight());
        return v;
    }

    @Test
    public void reminderAlarmPostsNotification() throws Exception {
        UnityPlugin.instance().sendNotifaction("1700000000", "Final at 8");
        ShadowAlarmManager.ScheduledAlarm a = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, a.type);
        // The trigger is given in seconds and scheduled in milliseconds: 1700000000 × 1000.
        assertEquals(1700000000000L, a.triggerAtTime);
        // A zero window means an exact alarm.
        assertEquals(0, a.getWindowLengthMs());
        a.operation.send();
        idle();
        Notification n = posted(10000);
        assertEquals("Texas Poker", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Final at 8", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(BIG_TEXT, n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(app.getPackageName(), n.getChannelId());
    }

    @Test
    public void remindersAtOtherTimesKeepTheirOwnAlarms() {
        UnityPlugin.instance().sendNotifaction("1700000000", "a");
        UnityPlugin.instance().sendNotifaction("1700003600", "b");
        // Two times give two alarms, so the PendingIntents must differ per time; an equal one
        // would replace the first alarm.
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void textPushIsPostedAtOnce() {
        String p = payload(7, "");
        push(p);
        Notification n = posted(7);
        assertEquals("Bonus", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chips!", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(BIG_TEXT, n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(app.getPackageName(), n.getChannelId());
        // The whole payload rides on the content intent as the gcm extra, the extra that
        // UnityPlugin.getGcmMsg reads from the current activity's intent.
        assertEquals(p, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("gcm"));
        // There is no picture URL, so no job is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void picturePushPostsCustomViewsFromJob() throws Exception {
        String small = png(8), big = png(32);
        Notification n = pictures(8, small, big);
        TextView title = shown(n.contentView, "notice_view", 8).findViewById(res("notice_title", "id"));
        assertEquals("Bonus", title.getText().toString());
        shown(n.bigContentView, "notice_view_big", 32);
        assertEquals(payload(8, ",\"bgurl\":\"" + small + "\",\"bigbgurl\":\"" + big + "\""),
                shadowOf(n.contentIntent).getSavedIntent().getStringExtra("gcm"));
    }

    @Test
    public void jobStyleFollowsLoadedPictures() throws Exception {
        String bad = "file:/nonexistent/pic.png";
        // The style follows what loads. If neither picture loads, BigTextStyle is used. If only
        // the big one loads, BigPictureStyle is used. If only the small one loads, the
        // notification gets the custom small view and no big view.
        assertEquals(BIG_TEXT, pictures(1, bad, bad).extras.getString(Notification.EXTRA_TEMPLATE));
        Notification n = pictures(2, "", png(32));
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        n = pictures(3, png(8), "");
        shown(n.contentView, "notice_view", 8);
        assertNull(n.bigContentView);
    }

    @Test
    public void jobsStartedTogetherPostTheirOwnTexts() throws Exception {
        String pic = png(8);
        push(payload(4, ",\"bgurl\":\"" + pic + "\""));
        push("{\"aps\":{\"alert\":\"Gift\"},\"title\":\"Daily\",\"vtype\":5,\"bgurl\":\"" + pic + "\"}");
        // One service instance gets both starts, with startIds 1 and 2. Each notification must
        // keep the text of its own payload, so the data of one start must not overwrite the
        // other's.
        MyJobService service = Robolectric.buildService(MyJobService.class).create().get();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        idleUntil(() -> posted(4) != null && posted(5) != null);
        assertEquals("Chips!", posted(4).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Daily", posted(5).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void payloadWithoutApsIsDropped() {
        // Without aps the payload is dropped even with a bgurl: nothing is posted and no job is
        // started.
        push("{\"title\":\"Bonus\",\"vtype\":7,\"bgurl\":\"file:/x.png\"}");
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tokenRefreshSendsTokenToGame() {
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent()).create().startCommand(0, 1);
        // The token that the instance-ID service refreshes is sent to DontDestory.GetGcmId.
        assertEquals("[DontDestory.GetGcmId(" + FirebaseInstanceId.getInstance().getToken() + ")]", unityMessages().toString());
    }
}
