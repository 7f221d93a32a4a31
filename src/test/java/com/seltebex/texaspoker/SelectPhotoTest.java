/*
 * Tests the SelectPhoto activity that ToolsPlugin.SelectPhoto starts, in the modes Gallery,
 * GalleryCrop, Camera and CameraCrop. start launches it from the intent the game activity
 * received. Each test then plays the picker, camera or crop app by feeding results through answer,
 * which returns whatever SelectPhoto starts next. On success the activity finishes, writes a PNG
 * into the photos folder and sends Avatar.SelectPictureCompleted with that file's path. Cancelled
 * or empty results send nothing and create no folder.
 */
package com.seltebex.texaspoker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class SelectPhotoTest extends PluginTestBase {
    private SelectPhoto photo;

    /**
     * Builds SelectPhoto from the intent the plug-in started on the game activity. It then returns
     * what SelectPhoto started for a result when it was created, such as the picker or the capture
     * intent.
     */
    private IntentForResult start(String type) {
        ToolsPlugin.Instance().SelectPhoto(type, path(), "Avatar");
        photo = Robolectric.buildActivity(SelectPhoto.class, shadowOf(game).getNextStartedActivity()).create().get();
        return shadowOf(photo).getNextStartedActivityForResult();
    }

    /**
     * Folder the plug-in is told to write into; the expected file names inside it are feedback.png
     * or photo.png, depending on the mode.
     */
    private String path() {
        return new File(game.getFilesDir(), "photos").getPath();
    }

    /**
     * Delivers the result for the given started intent, then idles. That way a follow-up request,
     * such as a crop, can be returned; the return is null when nothing further was started.
     */
    private IntentForResult answer(IntentForResult started, int code, Intent data) {
        shadowOf(photo).receiveResult(started.intent, code, data);
        idle();
        return shadowOf(photo).getNextStartedActivityForResult();
    }

    private static void png(int w, int h, OutputStream out) throws Exception {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Writes a real PNG of the given size into the cache folder, so the activity gets a decodable
     * file Uri.
     */
    private Uri picture(int w, int h) throws Exception {
        File f = File.createTempFile("pic", ".png", game.getCacheDir());
        png(w, h, new FileOutputStream(f));
        return Uri.fromFile(f);
    }

    private void assertSent(String file, int w, int h) {
        assertTrue(photo.isFinishing());
        assertEquals("[Avatar.SelectPictureCompleted(" + path() + "/" + file + ")]", unityMessages().toString());
        Bitmap b = BitmapFactory.decodeFile(path() + "/" + file);
        assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
    }

    @Test
    public void gallery() throws Exception {
        IntentForResult pick = start("Gallery");
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals("image/*", pick.intent.getType());
        // A 2048x512 gallery picture is expected to be saved as feedback.png at 1024x256, which
        // keeps its 4:1 shape.
        answer(pick, Activity.RESULT_OK, new Intent().setData(picture(2048, 512)));
        assertSent("feedback.png", 1024, 256);
    }

    @Test
    public void galleryCrop() throws Exception {
        Uri media = Uri.parse("content://media/external/images/media/7");
        // A content Uri from the picker is passed unchanged to the crop action. The crop's bitmap
        // comes back in the "data" extra and is saved as photo.png at its own 180x180.
        IntentForResult crop = answer(start("GalleryCrop"), Activity.RESULT_OK, new Intent().setData(media));
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(media, crop.intent.getData());
        answer(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888)));
        assertSent("photo.png", 180, 180);
    }

    @Test
    public void galleryCropOfFileScalesWithoutCrop() throws Exception {
        // A file Uri skips the crop activity. The 400x300 picture is expected at 180x180, so its
        // aspect is not kept.
        answer(start("GalleryCrop"), Activity.RESULT_OK, new Intent().setData(picture(400, 300)));
        assertSent("photo.png", 180, 180);
    }

    /**
     * Registers a stand-alone camera app that resolves ACTION_IMAGE_CAPTURE in the shadow package
     * manager, so the Camera modes find a capture target.
     */
    private void addCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.packageName = camera.activityInfo.applicationInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    @Test
    public void camera() throws Exception {
        addCamera();
        IntentForResult capture = start("Camera");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Acts as the camera: it writes a 300x200 PNG under the external Pictures folder, using
        // the file name from EXTRA_OUTPUT. The null result data then means the activity must read
        // that file.
        png(300, 200, new FileOutputStream(new File(photo.getExternalFilesDir("Pictures"), out.getLastPathSegment())));
        answer(capture, Activity.RESULT_OK, null);
        assertSent("feedback.png", 300, 200);
    }

    @Test
    public void cameraCrop() throws Exception {
        addCamera();
        IntentForResult capture = start("CameraCrop");
        IntentForResult crop = answer(capture, Activity.RESULT_OK, null);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // CameraCrop hands the captured file's Uri to the crop. The crop writes its result to the
        // path in the "output" extra rather than into the result intent, which here is empty.
        assertEquals(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
        Uri out = crop.intent.getParcelableExtra("output");
        png(180, 180, new FileOutputStream(out.getPath()));
        answer(crop, Activity.RESULT_OK, new Intent());
        assertSent("photo.png", 180, 180);
    }

    @Test
    public void cropWithoutDataAndCancelSendNothing() throws Exception {
        IntentForResult crop = answer(start("GalleryCrop"), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        // A crop answered with no data intent still finishes the activity, and sends no message.
        answer(crop, Activity.RESULT_OK, null);
        assertTrue(photo.isFinishing());
        addCamera();
        // A cancelled capture also only finishes the activity.
        answer(start("CameraCrop"), Activity.RESULT_CANCELED, null);
        assertTrue(photo.isFinishing());
        assertEquals("[]", unityMessages().toString());
        // Neither failed path created the photos folder.
        assertFalse(new File(path()).exists());
    }
}
