/*
 * Plays a video in an external viewer, first downloading it with the system DownloadManager when
 * no local copy has been recorded. enqueue looks for a local URI saved under the key uid_vid in a
 * JSON object stored as "video_list" in the user settings. If it finds one, it plays at once.
 * Otherwise it queues a download into the app's external movies directory and registers a receiver
 * on the application context. When the completion broadcast carries the matching id, the receiver
 * reads the local URI, records it, plays it and unregisters itself. The context, owner and
 * download id are instance fields that enqueue and the receiver share, so each instance tracks one
 * download at a time.
 */
package com.synenix.live.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.synenix.live.AppUser;
import com.synenix.live.bean.VideoOwner;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoDownloadManager {
    private DownloadManager downloadManager;
    private VideoOwner videoOwner;
    private DownloadCompleteReceiver receiver;
    private long downloadId;
    private Context context;
    /**
     * Set only when the context passed to enqueue implements OnPlay, and called from savePath
     * after a finished download is recorded; a cache hit in enqueue plays without notifying it.
     */
    private OnPlay playListener;

    public VideoDownloadManager() {
    }

    public interface OnPlay {
        void play();
    }

    public void enqueue(Context context, VideoOwner videoOwner) {
        this.context = context;

        if (context instanceof OnPlay) {
            playListener = (OnPlay) context;
        }

        String path = findSavedPath(videoOwner);
        if (path != null) {
            playVideo(path);
        } else {
            // A non-null receiver means this instance still has a download pending, so a new
            // uncached request in that state is dropped rather than queued.
            if (receiver == null) {
                this.videoOwner = videoOwner;
                DownloadManager.Request request =
                        new DownloadManager.Request(
                                Uri.parse(videoOwner.getUrl()));
                request.setTitle("下载");
                request.setDescription("视频正在下载中...");
                request.setAllowedOverRoaming(false);
                // The file is named uid_vid_title, while the key saved later leaves out the title:
                // uid 7 and vid 42 are looked up as "7_42".
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MOVIES,
                        videoOwner.getUid() + "_" + videoOwner.getVid() + "_" + videoOwner.getTitle());
                downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                downloadId = downloadManager.enqueue(request);
                receiver = new DownloadCompleteReceiver();
                IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                // Registered on the application context so it outlives the calling screen;
                // onReceive unregisters it through the context it is handed.
                context.getApplicationContext().registerReceiver(receiver, intentFilter);
            }
        }
    }

    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Defaults to -1 when the broadcast has no id extra.
                long downloadIdTemp = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completions of other downloads are skipped here, but the unregister below runs
                // for every completion broadcast, matching or not.
                if (downloadId == downloadIdTemp) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadIdTemp);
                    Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {
                        // The local URI may be null, and then nothing is saved or played.
                        String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (uri != null) {
                            savePath(uri);
                            playVideo(uri);
                        }
                    }
                    c.close();
                }
                context.unregisterReceiver(this);
                receiver = null;
            }
        }
    }

    private void playVideo(String path) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri contentUrl = Uri.parse(path);
        intent.setDataAndType(contentUrl, "video/*");
        context.startActivity(intent);
    }

    /**
     * Returns null when no map is stored, the key is absent, or the stored JSON cannot be parsed.
     */
    private String findSavedPath(VideoOwner videoOwner) {
        String path = null;
        String json = AppUser.getInstance().getSettings().getString("video_list", null);
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                path = jsonObject.optString(videoOwner.getUid() + "_" + videoOwner.getVid(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return path;
    }

    /**
     * Rewrites the whole map: other entries are kept and the same uid_vid key is overwritten; the
     * owner comes from the last enqueue. If the stored JSON cannot be parsed, nothing is put and
     * the old value stays.
     */
    private void savePath(String path) {
        SharedPreferences sp = AppUser.getInstance().getSettings();
        JSONObject jsonObject = new JSONObject();
        String json = sp.getString("video_list", null);
        SharedPreferences.Editor editor = sp.edit();
        if (json == null) {
            try {
                jsonObject.put(videoOwner.getUid() + "_" + videoOwner.getVid(), path);
                editor.putString("video_list", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                jsonObject = new JSONObject(json);
                jsonObject.put(videoOwner.getUid() + "_" + videoOwner.getVid(), path);
                editor.putString("video_list", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        editor.apply();

        // The listener is told only after the write has been handed to apply.
        if (playListener != null) {
            playListener.play();
        }
    }
}
