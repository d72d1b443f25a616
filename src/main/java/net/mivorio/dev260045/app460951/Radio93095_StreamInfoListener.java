/*
 * Listener handed to StreamInfoTask2 for one item of a Radio93095. It forwards stream info to
 * showTrackInfo and some result texts to lastBadHtml.
 */
package net.mivorio.dev260045.app460951;

final class Radio93095_StreamInfoListener
    implements StreamInfoTask2.DialogResultListener
{
    final Radio93095 radio;
    /**
     * The captured item is passed along with the stream info.
     */
    final AudioItem item;

    Radio93095_StreamInfoListener(Radio93095 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(String paramString, int paramInt)
    {
        // Only result codes -3 and -1 store the text; any other code leaves lastBadHtml
        // unchanged.
        if ((paramInt != -3) && (paramInt != -1))
            return;
        // This is reached only for the two codes, and the stored text replaces any earlier one.
        radio.lastBadHtml = paramString;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo)
    {
        // Stream info is handed to the activity together with the item this listener was created
        // for.
        radio.showTrackInfo(item, paramShoutcastInfo);
    }
}
