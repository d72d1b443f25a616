/*
 * IntentService that handles each request on its worker thread. It reads the item, asset folder
 * and type extras, inserts a media store row for the copy, streams the track into that row, makes
 * the new URI the default for the type and sends one local broadcast either way. Any IOException
 * or SecurityException turns the reply into an error.
 */
package net.mivorio.dev260045.app460951;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4, as in
 * RingtoneManager): registers a copy in the public folder of that type with the media store,
 * writes the track into it and sets it as the default. Answers RINGTONE_SET or ERROR (with ERROR_MESSAGE),
 * both with RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "net.mivorio.dev260045.app460951.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = (AudioItem) intent.getSerializableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra falls back to TYPE_RINGTONE.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// The reply starts as the success intent and is replaced only in the catch block.
		Intent reply = new Intent(BROADCAST_RINGTONE_SET);
		try {
			// Any type other than notification or alarm maps to the ringtones folder.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The file name is the last path segment of the item's URI; for example,
			// "a/b/song.mp3" gives "song.mp3", which also drives the MIME type guess.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// the media store places the copy in the public folder of the type
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null URI means the insert failed; throwing IOException with the file name sends it
			// down the error path.
			if (uri == null)
				throw new IOException(name);
			// Asset items are read from folder + "/" + uri in the app's assets; all other items
			// are opened as a URL.
			try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
					OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				// Copies until read returns 0 or -1. Both streams close when the block ends,
				// before the URI becomes the default.
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | SecurityException e) {
			// The error reply carries e.toString(), which is the exception class name followed by
			// its message.
			reply = new Intent(BROADCAST_ERROR).putExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE", e.toString());
		}
		// Both replies get the default category and the requested type, so a receiver can tell
		// which setting the answer belongs to.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
