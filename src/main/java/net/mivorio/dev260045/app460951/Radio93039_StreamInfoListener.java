/*
 * Passes StreamInfoTask2 outcomes for one captured AudioItem to Radio93039, keeping text for
 * selected codes and sending Shoutcast data to showTrackInfo.
 */
package net.mivorio.dev260045.app460951;

final class Radio93039_StreamInfoListener implements StreamInfoTask2.DialogResultListener
{
    final Radio93039 activity;
    final AudioItem item;

    Radio93039_StreamInfoListener( Radio93039 radio, AudioItem item )
    {
        activity = radio;
        this.item = item;
    }

    /**
     * Only codes -1 and -3 keep the HTML in lastBadHtml; -2 and any other code return without
     * storing it.
     */
    @Override
    public final void onResult( String html, int code )
    {
        switch( code )
        {
            case -2:
            default:
                return;
            case -1:
            case -3:
        }
        // Cases -1 and -3 have no body and fall out of the switch to reach this assignment.
        activity.lastBadHtml = html;
    }

    @Override
    public final void onShoutcastInfo( ShoutcastInfo info )
    {
        activity.showTrackInfo( item, info );
    }
}
