/*
 * Ties one Radio93031 and one AudioItem to a StreamInfoTask2 lookup: selected result codes store
 * text in lastBadHtml, and parsed Shoutcast info goes to showTrackInfo with the captured item.
 */
package net.mivorio.dev260045.app460951;

final class Radio93031_StreamInfoListener
    implements net.mivorio.dev260045.app460951.StreamInfoTask2.DialogResultListener
{

    /**
     * Handles the stream-info result for item.
     */
    Radio93031_StreamInfoListener(Radio93031 radio93031, net.mivorio.dev260045.app460951.AudioItem audioitem)
    {
        activity = radio93031;
        item = audioitem;
    }

    @Override
    public final void onResult(String s, int i)
    {
        // Only results -3 and -1 keep the returned text in lastBadHtml.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    @Override
    public final void onShoutcastInfo(net.mivorio.dev260045.app460951.ShoutcastInfo shoutcastinfo)
    {
        // The item is final, so the result is always shown for the item the listener was built
        // with.
        activity.showTrackInfo(item, shoutcastinfo);
    }

    final Radio93031 activity;
    final net.mivorio.dev260045.app460951.AudioItem item;
}
