/*
 * On the IntentService worker thread, takes a track and a ringtone type from the intent's extras.
 * It copies the track's audio into the public ringtone, notification or alarm folder. It then
 * inserts the file into the media store with the matching flags and sets it as the system default
 * for that type. The outcome goes back as a local broadcast whose action is the prefix plus
 * RINGTONE_SET or ERROR; open picks the audio source.
 */
package com.dorlelia.gustavilimabz;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public folder for ringtones, notification sounds or alarms, registers
 * it with the media store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared by the extra keys and the result actions, so senders and receivers must use the same
     * prefix.
     */
    private static final String PREFIX = "com.dorlelia.gustavilimabz.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means a ringtone.
        int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            // Live streams have no file to copy, so they fail the same way as a missing item.
            if (item == null || item.stream.isLive()) {
                throw new IOException("Nothing to copy");
            }
            // Any type other than notification or alarm goes to the ringtones folder.
            String directory = ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The copy is named after the last segment of the track's URI, and an existing file of
            // that name is overwritten.
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(dir, name);
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file extension, with audio/mpeg when the guess
            // fails.
            String type = URLConnection.guessContentTypeFromName(name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, type != null ? type : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The content URI is chosen from the file's path; a null result counts as failure.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("The media store took no " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // An IOException or RuntimeException from any earlier step ends in ERROR.
            result = "ERROR";
        }
        // Sent in every case, with ERROR unless every step succeeded.
        Intent answer = new Intent(PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** The track's audio: an asset, a downloaded file, or the file at its address. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are looked up under the folder from the intent. Other tracks use the cached file
        // when AudioCacheMap's file exists on disk, and otherwise open the URI directly.
        if (item.isLocalAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        File cached = new File(AudioCacheMap.fileFor(item.uri));
        return cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }
}
