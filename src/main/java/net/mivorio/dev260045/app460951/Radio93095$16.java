package net.mivorio.dev260045.app460951;

final class Radio93095$16
    implements TrackInfoCallback
{
    final Radio93095 radio;
    final AudioItem item;

    Radio93095$16(Radio93095 paramRadio93095, AudioItem paramAudioItem)
    {
        radio = paramRadio93095;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        Radio93095.access$5300(radio);
        radio.infoTitle = item.title;
        // A null result clears artist, song and album, so values from an earlier item are never
        // shown.
        if (paramTrackInfo != null)
        {
            radio.infoArtist = paramTrackInfo.artist;
            radio.infoSong = paramTrackInfo.song;
            radio.infoAlbum = paramTrackInfo.album;
        }
        else
        {
            radio.infoArtist = "";
            radio.infoSong = "";
            radio.infoAlbum = "";
        }
        // The comment field is always cleared; this callback never fills it.
        radio.infoComment = "";
        radio.infoLink = item.link;
        Radio93095.access$5000(radio);
        radio.infoDialogRequested = true;
        Radio93095.access$5500(radio);
        // Shown only after every info field has been set.
        radio.showDialog(2);
    }
}
