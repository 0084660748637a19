/*
 * Shares a web page link to WeChat, either a chat or Moments, through its open SDK. The URL,
 * title, description and optional photo come from PreferenceHelper. share records the target. If a
 * photo URL is stored, it downloads and decodes the image on an AsyncTask and sends from
 * onPostExecute; otherwise it sends at once with no thumbnail. sendWebpage appends the user's id
 * as inviteUid, shrinks any bitmap to a 120x120 PNG thumbnail and picks the scene from shareType.
 * The holder class creates one shared instance on the first getInstance call, and that instance
 * creates and registers the API object in its constructor.
 */
package com.synenix.live.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.synenix.live.application.LokApp;
import com.qiniu.android.utils.StringUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class WXShareUtil {
    /**
     * The JVM initialises the holder class on first access, so the instance is created lazily and
     * exactly once; the public constructor still lets callers build others.
     */
    private static class InstanceHolder {
        static WXShareUtil instance = new WXShareUtil();
    }

    public static WXShareUtil getInstance() {
        return InstanceHolder.instance;
    }

    private IWXAPI api;
    public static final int TYPE_FRIEND = 1;
    public static final int TYPE_MOMENT = 2;
    /**
     * Written by share and read later by sendWebpage, possibly after the image task finishes, so a
     * second share call in between changes the scene of the first.
     */
    private int shareType;

    public WXShareUtil() {
        initApi();
    }

    private void initApi() {
        api = WXAPIFactory.createWXAPI(LokApp.getInstance(), "WECHAT_APP_ID_PLACEHOLDER", true);
        api.registerApp("WECHAT_APP_ID_PLACEHOLDER");
    }

    public void share(int type) {
        shareType = type;
        String sharePhoto = PreferenceHelper.getInstance().getSharePhoto();
        if (!StringUtils.isNullOrEmpty(sharePhoto)) {
            // Fetching the photo is network I/O, so it runs on the task's background thread, and
            // the result comes back on the main thread in onPostExecute.
            new ShareBitmapTask().execute(new String[]{sharePhoto});
        } else {
            sendWebpage(null);
        }
    }

    private class ShareBitmapTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return decodeImage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The bitmap is null when the fetch or decode failed; sendWebpage then sends without a
            // thumbnail.
            sendShare((Bitmap) o);
        }

        protected Bitmap decodeImage(String... params) {
            return loadBitmap(params[0]);
        }

        protected void sendShare(Bitmap bitmap) {
            sendWebpage(bitmap);
        }
    }

    /**
     * Joins the prefix to the current time in milliseconds: "webpage" at 1234 ms gives
     * "webpage1234", and a null prefix gives just "1234".
     */
    private String buildTransaction(String text) {
        return (text == null) ? String.valueOf(System.currentTimeMillis()) : (text + System.currentTimeMillis());
    }

    /**
     * PNG is lossless, so the quality 100 has no effect on the output. The bytes are written
     * during compress, so recycling right after is possible, but a recycled source bitmap cannot
     * be used again.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp,
                                        final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {  //可以通过第二个参数指定是否需要回收内存（!!!）
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Opens any address java.net.URL supports, so local file: URLs work as well as network ones.
     * Reads the whole body into memory before decoding, and returns null on an IOException or when
     * BitmapFactory cannot decode the bytes.
     */
    public static Bitmap GetLocalOrNetBitmap(String url) {
        Bitmap bitmap = null;
        BufferedInputStream in = null;
        try {
            URL imgUrl = new URL(url); //url即为输入的地址
            in = new BufferedInputStream(imgUrl.openStream(), 1024);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(bo, 1024);
            copyStream(in, out);
            // Flushing moves the last partly filled 1024-byte buffer into bo; without it,
            // toByteArray could miss the tail of the image.
            out.flush();
            byte[] data = bo.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Copies in 1 KB chunks until read returns -1; the caller owns and closes both streams.
     */
    private static void copyStream(InputStream in, OutputStream out)
            throws IOException {
        int c;
        byte buffer[] = new byte[1024];
        while ((c = in.read(buffer)) != -1) {
            out.write(buffer, 0, c);
        }
    }

    private Bitmap loadBitmap(String url) {
        return GetLocalOrNetBitmap(url);
    }

    private void sendWebpage(Bitmap bitmap) {
        String shareUrl = PreferenceHelper.getInstance().getShareUrl();
        // With no share URL stored, nothing is sent, even when a photo was loaded.
        if (!StringUtils.isNullOrEmpty(shareUrl)) {
            String shareDesc = PreferenceHelper.getInstance().getShareDesc();
            String shareTitle = PreferenceHelper.getInstance().getShareTitle();
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = shareUrl + "&inviteUid=" + PreferenceHelper.getInstance().getUserId();
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = shareTitle;
            msg.description = shareDesc;
            if (bitmap != null) {
                // Scaled to 120x120 whatever the aspect ratio; bmpToByteArray recycles the scaled
                // copy, while the decoded original is left as is.
                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                msg.thumbData = bmpToByteArray(thumb, true);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            // Any type other than TYPE_MOMENT, including TYPE_FRIEND, goes to a chat session.
            req.scene = shareType == TYPE_MOMENT ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        }
    }
}
