/*
 * Stand-in for com.iceteck.silicompressorr.VideoCompress of the SiliCompressor library, the video
 * transcoder, which no registry serves. Plain stand-in: it does not transcode but copies the
 * input to the output path on a worker thread, so the caller gets a playable file, reporting
 * onStart at once and onProgress, onSuccess or onFail on the main looper.
 */
package com.iceteck.silicompressorr;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Video compression.
 */
public final class VideoCompress {

    /**
     * Told how a compression goes.
     */
    public interface CompressListener {

        void onStart();

        void onSuccess();

        void onFail();

        /**
         * @param percent 0 to 100
         */
        void onProgress(float percent);
    }

    private VideoCompress() {
    }

    /**
     * Writes a smaller copy of the video at srcPath to destPath; the stand-in writes an exact copy.
     */
    public static void compressVideoLow(final String srcPath, final String destPath,
                                        final CompressListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        listener.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean copied = copy(srcPath, destPath, main, listener);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (copied) {
                            listener.onSuccess();
                        } else {
                            listener.onFail();
                        }
                    }
                });
            }
        }, "VideoCompress").start();
    }

    private static boolean copy(String srcPath, String destPath, Handler main, final CompressListener listener) {
        if (srcPath == null || destPath == null) {
            return false;
        }
        File src = new File(srcPath);
        long total = src.length();
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        int lastPercent = -1;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(destPath)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                final int percent = total > 0 ? (int) (done * 100 / total) : 100;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(percent);
                        }
                    });
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
