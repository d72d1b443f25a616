/*
 * Feeds StreamInfoTask2 outcomes for one captured AudioItem back into Radio93011, keeping text in
 * lastBadHtml for selected codes and passing Shoutcast data on to showTrackInfo.
 */
package net.mivorio.dev260045.app460951;

final class Radio93011_StreamInfoListener implements StreamInfoTask2.DialogResultListener
{
    final Radio93011 owner;
    final AudioItem item;

    @Override
    public final void onResult(String s, int i)
    {
        // only result codes -3 and -1 keep the text
        if(i != -3 && i != -1)
            return;
        // A later qualifying result overwrites any text stored earlier.
        owner.lastBadHtml = s;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        // Uses the item captured when this listener was created.
        owner.showTrackInfo(item, shoutcastinfo);
    }

    Radio93011_StreamInfoListener(final Radio93011 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
