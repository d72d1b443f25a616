/*
 * Holds one Radio93003 and the AudioItem captured at construction; onResult may record text in
 * lastBadHtml, and onShoutcastInfo calls showTrackInfo with that same item.
 */
package net.mivorio.dev260045.app460951;

/**
 * Passes stream info dialog results and Shoutcast info for one item back to Radio93003.
 */
final class Radio93003_StreamInfoListener implements StreamInfoTask2.DialogResultListener
{
    final Radio93003 radio;
    final AudioItem item;

    Radio93003_StreamInfoListener(Radio93003 radiov, AudioItem audioitem)
    {
        super();
        radio = radiov;
        item = audioitem;
    }

    @Override
    public final void onResult(String s, int i)
    {
        switch(i)
        {
        // Codes -1 and -3 keep the returned text in lastBadHtml; every other code is ignored.
        case -1:
        case -3:
        	radio.lastBadHtml = s;
        	break;

        // Codes -2 and 0 are listed but behave exactly like default: nothing is stored and
        // lastBadHtml keeps its previous value.
        case -2: 
        case 0: 
        default:
            break;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
    	radio.showTrackInfo(item, shoutcastinfo);
    }
}
