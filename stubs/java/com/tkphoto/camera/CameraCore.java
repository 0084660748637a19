/*
 * Stand-in for com.tkphoto.camera.CameraCore, the camera, album and crop helper, which no registry
 * serves. Plain stand-in for the device: no camera or album app is opened; each request writes a
 * plain picture itself (into the Uri the caller gives, or else into the app's files dir) and hands
 * it back through CameraReceiver.onSuccess from the main looper, as the result of the camera
 * would arrive.
 */
package com.tkphoto.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes photos, picks album photos and crops avatars for an activity or a fragment.
 */
public class CameraCore {

    /**
     * Told the picture of a request.
     */
    public interface CameraReceiver {

        /**
         * @param uri         the picture
         * @param requestCode the code given with the request, or CameraCore's own for one without
         */
        void onSuccess(Uri uri, int requestCode);

        void onFail(String message);
    }

    private static final int REQUEST_CAMERA = 0x3001;
    private static final int REQUEST_GALLERY = 0x3002;
    private static final int REQUEST_CROP = 0x3003;

    private static final int PHOTO_WIDTH = 640;
    private static final int PHOTO_HEIGHT = 480;
    private static final int AVATAR_SIZE = 480;

    private final Activity activity;
    private final Fragment fragment;
    private final CameraReceiver receiver;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CameraCore(Activity activity, CameraReceiver receiver) {
        this.activity = activity;
        this.fragment = null;
        this.receiver = receiver;
    }

    public CameraCore(Fragment fragment, CameraReceiver receiver) {
        this.activity = null;
        this.fragment = fragment;
        this.receiver = receiver;
    }

    /**
     * Takes a photo into uri.
     */
    public void takeCameraPhoto(Uri uri) {
        takeCameraPhoto(uri, REQUEST_CAMERA);
    }

    /**
     * Takes a photo into uri and reports it with requestCode.
     */
    public void takeCameraPhoto(Uri uri, int requestCode) {
        deliver(uri, PHOTO_WIDTH, PHOTO_HEIGHT, requestCode);
    }

    /**
     * Picks an album photo; it is reported as a file of the app.
     */
    public void takeGalleryPhoto() {
        takeGalleryPhoto(REQUEST_GALLERY);
    }

    /**
     * Picks an album photo and reports it with requestCode.
     */
    public void takeGalleryPhoto(int requestCode) {
        deliver(null, PHOTO_WIDTH, PHOTO_HEIGHT, requestCode);
    }

    /**
     * Takes a photo and crops it square into uri.
     */
    public void takeCameraCropAvatar(Uri uri) {
        deliver(uri, AVATAR_SIZE, AVATAR_SIZE, REQUEST_CROP);
    }

    /**
     * Picks an album photo and crops it square into uri.
     */
    public void takeGalleryCropAvatar(Uri uri) {
        deliver(uri, AVATAR_SIZE, AVATAR_SIZE, REQUEST_CROP);
    }

    /**
     * No camera or album screen is ever opened, so no result belongs to this stand-in.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Nothing is pending across a restart: every request is answered at once.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    private void deliver(final Uri target, final int width, final int height, final int requestCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context context = activity != null ? activity : fragment.getActivity();
                if (context == null) {
                    return;
                }
                try {
                    Uri uri = target != null ? target : newFileUri(context);
                    writePicture(context, uri, width, height);
                    receiver.onSuccess(uri, requestCode);
                } catch (IOException e) {
                    receiver.onFail("获取图片失败");
                }
            }
        });
    }

    private static Uri newFileUri(Context context) throws IOException {
        File dir = new File(context.getFilesDir(), "camera");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
    }

    /**
     * Writes a plain grey JPEG of the given size to uri.
     */
    private static void writePicture(Context context, Uri uri, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        OutputStream out;
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            out = new FileOutputStream(file);
        } else {
            out = context.getContentResolver().openOutputStream(uri);
            if (out == null) {
                throw new IOException("cannot write " + uri);
            }
        }
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
    }
}
