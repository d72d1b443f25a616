/*
 * Drives SetRingtoneService once with a bundled track and checks both its reply and its effect. A
 * local receiver records each result action; onHandleIntent runs on the test thread, and idling
 * the main looper delivers the broadcast it sent. The default ringtone must then point at a media
 * store entry holding the whole asset.
 */
package net.mivorio.dev260045.app460951;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void makesTheTrackTheDefaultRingtone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> replies = new ArrayList<>();
        // Both the success and the error action are in the filter, so an error reply lands in
        // replies and fails the list comparison instead of going unseen.
        IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
        filter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);

        // as a screen asks for it: the track, its playlist's asset folder and the type
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem("tone.mp3", "Tone", "", AudioItem.TrackType.ASSET))
                .putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", "Radio92979/radio_playlist_460951_260045_92979")
                .putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // create runs the service's onCreate first; calling onHandleIntent directly does the work
        // synchronously, with no worker thread.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so without
        // this idle replies would still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one reply is expected, the success action.
        assertEquals(List.of("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET"), replies);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The "media" authority shows the copy was inserted into the media store rather than
        // pointing at the asset.
        assertEquals("media", ringtone.getAuthority());
        // the copy holds the whole bundled track
        try (InputStream copy = context.getContentResolver().openInputStream(ringtone)) {
            // The asset path is the AUDIO_FOLDER extra joined with the item's file name; equal
            // lengths show the whole track was copied.
            assertEquals(context.getAssets().openFd("Radio92979/radio_playlist_460951_260045_92979/tone.mp3").getLength(), copy.readAllBytes().length);
        }
    }
}
