/*
 * Handles one intent at a time on the IntentService worker thread. It reads the track, asset
 * folder and sound type from extras, copies the track's bytes into a new audio entry in the public
 * Ringtones, Notifications or Alarms directory, and makes that entry the system default for the
 * type. On API 29 and later the media store creates the file and the bytes are written through its
 * uri. Earlier versions write the file directly and then register its path. The outcome is
 * broadcast locally with the request's extras attached.
 */
package com.mivorio.dev842139.app993482;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies its file (an asset
 * or a cached download) to external storage through the MediaStore and hands it to
 * RingtoneManager. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and broadcast action is this prefix plus a name, such as AUDIO_ITEM or
     * RINGTONE_SET.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app993482.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Absent means TYPE_RINGTONE. Any value other than alarm or notification goes to the
        // Ringtones directory.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Set to RINGTONE_SET only after the default has been set, so any exception along the way
        // broadcasts ERROR.
        String result = "ERROR";
        try {
            if (item == null || !item.hasUrl())
                throw new IOException("No track");
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file name is the last url segment; for example, "tracks/bell.mp3" gives
            // "bell.mp3". A url without '/' is used whole.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // Always declared as audio/mpeg, whatever the file holds.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For each of the three known types, exactly one of these flags is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            // The track is opened before either branch, so a track missing from the cache fails
            // before anything is added to the media store.
            try (InputStream in = open(item, folder)) {
                if (Build.VERSION.SDK_INT >= 29) {
                    // Scoped storage: the media store makes the file, and the track is written into it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null)
                        throw new IOException("Not added to the media store");
                    try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                        copy(in, out);
                    }
                } else {
                    // The file is written first and registered afterwards through its absolute
                    // path in DATA.
                    File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    // The result is ignored; the directory may already exist.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        copy(in, out);
                    }
                    values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                    if (uri == null)
                        throw new IOException("Not added to the media store");
                }
            }
            // The new entry's uri becomes the system default sound for the chosen type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so a receiver can tell which track and type the
        // result is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int n;
        // Copies in 16 KiB chunks and writes only the n bytes that each read returned.
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are found under the folder. Any other track must already be in the download
        // cache.
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        String cached = AudioCacheService.getCachedPath(item.url);
        if (cached == null)
            throw new IOException("Not in the cache: " + item.url);
        return new FileInputStream(cached);
    }
}
