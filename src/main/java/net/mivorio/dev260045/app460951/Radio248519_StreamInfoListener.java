/*
 * Forwards a stream info result for one AudioItem to Radio248519.fetchTrackInfo, and records HTML
 * only for codes -3 and -1.
 */
package net.mivorio.dev260045.app460951;

final class Radio248519_StreamInfoListener implements StreamInfoTask2.DialogResultListener
{

    final Radio248519 activity;
    final AudioItem item;

    @Override
    public final void onResult(String s, int i)
    {
        // Codes -2, 0 and 1 are listed but share the default branch, so they return without change
        // like any other unlisted code.
        switch(i)
        {
        case -2: 
        case 0:
        case 1:
        default:
            return;

        case -3: 
        case -1: 
            activity.lastBadHtml = s;
            return;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        // Unlike the other stations' listeners, this one calls fetchTrackInfo rather than
        // showTrackInfo.
        activity.fetchTrackInfo(item, shoutcastinfo);
    }

    Radio248519_StreamInfoListener(Radio248519 radio, AudioItem item)
    {
        activity = radio;
        this.item = item;
    }
}
