/*
 * Activity started by ToolsPlugin.SelectPhoto to get an image from the gallery or the camera, with
 * optional cropping. It saves the image as a PNG in the folder from the "path" extra and reports
 * the saved path to the named Unity object. onCreate picks the source from the "type" extra and
 * starts a picker or the camera. onActivityResult routes by request code to a system crop, a
 * decode of the returned data, or a resize. Each branch ends either in getImageFile, which saves,
 * finishes and sends SelectPictureCompleted, or in finish with no message.
 */
package com.seltebex.texaspoker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SelectPhoto extends Activity {
    /**
     * Request codes for startActivityForResult. The two crop variants pass through startPhotoZoom,
     * and PHOTO_PICK is the code for the crop screen's own result.
     */
    private static final int PHOTO_FROM_GALLERY_CROP = 1;
    private static final int PHOTO_FROM_GALLERY = 2;
    private static final int PHOTO_FROM_CAMERA_CROP = 3;
    private static final int PHOTO_FROM_CAMERA = 4;
    private static final int PHOTO_PICK = 5;


    /**
     * Folder for saved images, taken from the "path" extra; it is joined with the file name both
     * when writing and in the path sent to Unity.
     */
    private String imgFilePath;
    /**
     * Name of the Unity object that receives SelectPictureCompleted.
     */
    private String scriptObjName;
    private Bitmap mBitmap;

    /**
     * Uri the camera writes its photo into; getPhotoFromCamera sets it and onActivityResult reads
     * it back when the camera result arrives.
     */
    private Uri fileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        imgFilePath = intent.getStringExtra("path");
        scriptObjName = intent.getStringExtra("scriptObj");

        // Type values other than these four launch nothing.
        if (type.equals("GalleryCrop"))
        {
            getPhotoFromGallery(PHOTO_FROM_GALLERY_CROP);
        }
        else if (type.equals("Gallery"))
        {
            getPhotoFromGallery(PHOTO_FROM_GALLERY);
        }
        else if (type.equals("CameraCrop"))
        {
            getPhotoFromCamera(PHOTO_FROM_CAMERA_CROP);
        }
        else if (type.equals("Camera"))
        {
            getPhotoFromCamera(PHOTO_FROM_CAMERA);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel with no data ends the activity without telling Unity; a cancel that still
        // carries data falls through to the branches below.
        if (resultCode == RESULT_CANCELED && data == null)
        {
            finish();
            return;
        }

        if (requestCode == PHOTO_FROM_GALLERY_CROP)
        {
            if (data != null && data.getData() != null )
            {
                Uri uri = data.getData();
                String scheme = uri.getScheme();
                CommonTools.logDebug("UnityPlugin", "PHOTO_FROM_GALLERY_CROP: " + uri.toString());
                CommonTools.logDebug("UnityPlugin", "PHOTO_FROM_GALLERY_CROP: " + scheme);
                // A file Uri is decoded and scaled directly by getBitmap; any other scheme, such
                // as content, goes to the system crop.
                if("file".equals(scheme))
                    getBitmap(uri);
                else
                    startPhotoZoom(uri);
            }
            else
            {
                finish();
            }
        }
        else if (requestCode == PHOTO_FROM_CAMERA_CROP)
        {
            // The camera result is cropped from fileUri rather than from data, since the camera
            // wrote the picture there.
            CommonTools.logDebug("UnityPlugin", "PHOTO_FROM_CAMERA_CROP: " + fileUri.toString());
            startPhotoZoom(fileUri);
        }
        else if (requestCode == PHOTO_PICK)
        {
            if(data != null)
                setPicToView(data);
            else
                finish();
        }
        else if (requestCode == PHOTO_FROM_CAMERA || requestCode == PHOTO_FROM_GALLERY)
        {
            // the camera writes the photo to fileUri and may return no data
            Uri uri = requestCode == PHOTO_FROM_CAMERA ? fileUri : (data != null ? data.getData() : null);
            if (uri != null)
            {
                CommonTools.logDebug("UnityPlugin", "PHOTO_FROM_CAMERA: " + uri.toString());
                ContentResolver cr = this.getContentResolver();

                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                    if (bitmap != null)
                    {
                        //bitmap resize
                        Bitmap selectBmp = null;
                        int bmpWidth = bitmap.getWidth();
                        int bmpHeight = bitmap.getHeight();
                        // Images wider than 1024 pixels are scaled to a width of 1024 with the
                        // aspect ratio kept. For example, 4000x3000 gives scaleCut 3.90625 and a
                        // result of 1024x768. Narrower images are saved as decoded.
                        int fixeSize = 1024;
                        float scaleCut = bmpWidth / (fixeSize * 1.0f);
                        if(bmpWidth > fixeSize)
                        {
                            selectBmp = Bitmap.createScaledBitmap(bitmap, fixeSize, (int)(bmpHeight / scaleCut), true);
                        }
                        else
                            selectBmp = bitmap;

                        // Camera shots and uncropped gallery picks are saved as feedback.png,
                        // while crops are saved as photo.png.
                        getImageFile(selectBmp, "feedback.png");
                    }
                    else
                        finish();
                }
                catch (Exception e)
                {
                    finish();
                }
            }
            else
            {
                finish();
            }
        }
        else
        {
            finish();
        }
    }

    public void startPhotoZoom(Uri uri)
    {
        try {
            // Uses the crop action with a 1:1 aspect and a 180x180 output. If launching it throws,
            // the catch falls back to getBitmap, which scales the image to 180x180 without a crop
            // screen.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);

            // outputX outputY 是裁剪图片宽高
            intent.putExtra("outputX", 180);
            intent.putExtra("outputY", 180);

            // Asks for the bitmap in the result extras and also points output at crop.jpg in the
            // app's pictures folder; setPicToView reads that file when neither a bitmap nor a Uri
            // comes back.
            intent.putExtra("return-data", true);
            File file = createImageFile("crop.jpg");
            if(file != null)
            {
                intent.putExtra("output", Uri.fromFile(file));
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent,PHOTO_PICK);
        }
        catch (Exception e)
        {
            getBitmap(uri);
        }
    }

    /**
     * Takes the crop result in this order of preference: a "data" bitmap in the extras, then the
     * result's Uri, then crop.jpg in the app's external pictures folder. The two outer branches
     * differ only in whether any extras exist.
     */
    private void setPicToView(Intent picdata)
    {
        try
        {
            Bundle extras = picdata.getExtras();
            if (extras != null){
                if(extras.getParcelable("data") != null)
                    mBitmap = extras.getParcelable("data");
                else
                {
                    Uri uri = picdata.getData();
                    if (uri == null)
                    {
                        File picDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        if (picDir != null) {
                            File mTempCameraFile = new File(picDir, "crop.jpg");
                            if(mTempCameraFile.exists()) {
                                FileInputStream fis = new FileInputStream(mTempCameraFile);
                                mBitmap = BitmapFactory.decodeStream(fis);
                            }
                        }
                    }
                    else
                    {
                        ContentResolver cr = this.getContentResolver();
                        mBitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                    }
                }
            }
            else
            {
                Uri uri = picdata.getData();
                if (uri == null)
                {
                    File picDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    if (picDir != null) {
                        File mTempCameraFile = new File(picDir, "crop.jpg");
                        if(mTempCameraFile.exists()) {
                            FileInputStream fis = new FileInputStream(mTempCameraFile);
                            mBitmap = BitmapFactory.decodeStream(fis);
                        }
                    }
                }
                else
                {
                    ContentResolver cr = this.getContentResolver();
                    mBitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                }
            }
        }

        catch (Exception e1){
            e1.printStackTrace();
            finish();
            return ;
        }
        if(mBitmap == null)
            finish();
        else
        {
            getImageFile(mBitmap, "photo.png");
        }
    }

    /**
     * Saves the file, finishes, then sends SelectPictureCompleted with imgFilePath + "/" +
     * filename. If saving or sending throws, the activity still finishes and Unity gets no
     * message.
     */
    private void getImageFile(Bitmap bitmap, String filename)
    {
        try
        {

            SaveBitmap(bitmap, filename);
            finish();
            UnityPlayer.UnitySendMessage(scriptObjName, "SelectPictureCompleted", imgFilePath + "/" + filename);
        }
        catch (Exception e)
        {
            finish();
            e.printStackTrace();
        }
        catch (UnsatisfiedLinkError e)
        {
            finish();
            e.printStackTrace();
        }
    }

    /**
     * Creates the folder if needed, deletes any existing file with the same name, and writes the
     * bitmap as PNG; the quality value 100 is ignored for the lossless PNG format.
     */
    public void SaveBitmap(Bitmap bitmap, String outFileName) {
        FileOutputStream b = null;
        try {
            File file = new File(imgFilePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            String fileName = file + "/" + outFileName;
            File f = new File(fileName);
            if(f.exists())
                f.delete();
            b = new FileOutputStream(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, b);
        try {
            b.flush();
        } catch (IOException e) {

            e.printStackTrace();
        }
        try {
            b.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }


    /**
     * Tries ACTION_PICK on external images first. If starting it throws, for example because no
     * app handles it, it falls back to ACTION_GET_CONTENT with the same request code.
     */
    private void getPhotoFromGallery(int type)
    {
        try {
            Intent mIntent = new Intent(Intent.ACTION_PICK, null);
            mIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(mIntent, type);
        }
        catch (Exception e) {
            Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
            mIntent.setType("image/*");
            startActivityForResult(mIntent, type);
        }
    }

    private void getPhotoFromCamera(int type)
    {
        Intent pickIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Starts nothing if no camera app resolves the intent or if createImageFile returns null.
        if (pickIntent.resolveActivity(getPackageManager()) != null) {
            File file = createImageFile("capture.jpg");
            if(file != null)
            {
                // From API 24, file Uris can't be handed to other apps. So a FileProvider Uri with
                // the authority package name + ".fileprovider" is used, and the camera app is
                // granted read and write access.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    fileUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", file);
                    pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    fileUri = Uri.fromFile(file);
                }
                CommonTools.logDebug("UnityPlugin", "fileUri: " + fileUri.toString());
                pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(pickIntent, type);
            }
        }
    }

    /**
     * Returns a File in the app-specific external pictures folder after deleting any old file with
     * that name, or null when that folder is unavailable. The file itself is not created here.
     */
    private File createImageFile(String fileName)
    {
        File picDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if(picDir != null)
        {
            picDir.mkdirs();
            File file = new File(picDir, fileName);
            if(file.exists())
                file.delete();
            return file;
        }
        return null;
    }

    private void getBitmap(Uri uri)
    {
        ContentResolver cr = this.getContentResolver();
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
            if (bitmap != null) {
                Bitmap selectBmp = null;
                // Scales to exactly 180x180 whatever the aspect ratio, which matches the crop
                // output size.
                int fixeSize = 180;
                selectBmp = Bitmap.createScaledBitmap(bitmap, fixeSize, fixeSize, true);
                getImageFile(selectBmp, "photo.png");
            } else {
                finish();
            }
        } catch (FileNotFoundException e) {
            finish();
        }
    }
};
