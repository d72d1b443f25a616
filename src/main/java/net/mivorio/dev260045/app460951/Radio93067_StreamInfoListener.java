/*
 * Passes StreamInfoTask2 results for one item to a Radio93067. Stream info goes to showTrackInfo,
 * and a dialog result may store the returned HTML in lastHtml.
 */
package net.mivorio.dev260045.app460951;

/**
 * Callbacks from StreamInfoTask2 for one item; results are applied to the captured
 * Radio93067.
 */
final class Radio93067_StreamInfoListener implements StreamInfoTask2.DialogResultListener {
	final AudioItem item;
    final Radio93067 activity;
	
    Radio93067_StreamInfoListener (Radio93067 radio, AudioItem audioItem)
    {
        activity = radio;
        item = audioItem;
     }
    
    @Override
    public final void onResult(String html, int resultCode)
    {
        switch (resultCode)
        {
        // The default case comes first and ends with break, so it never falls into the cases
        // below; case -3 falls through into case -1 for the assignment.
        default: 
          break;
        // Only result codes -3 and -1 keep the returned HTML; every other code is ignored.
        case -3: 
        case -1: 
          activity.lastHtml = html;
        }
     }
    
    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        // Uses the item captured when this listener was created, not whatever is playing now.
        activity.showTrackInfo(item, info);
    }
}
