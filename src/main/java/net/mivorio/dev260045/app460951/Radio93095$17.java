package net.mivorio.dev260045.app460951;

final class Radio93095$17
    implements Runnable
{
    final Radio93095 radio;
    final AudioItem item;

    Radio93095$17(Radio93095 paramRadio93095, AudioItem paramAudioItem)
    {
        radio = paramRadio93095;
        item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        Radio93095.access$5300(radio);
        Radio93095.access$5500(radio);
        radio.infoTitle = item.title;
        // Title and link come from the item; the other fields are cleared, so values from an
        // earlier item are never shown.
        radio.infoArtist = "";
        radio.infoSong = "";
        radio.infoAlbum = "";
        radio.infoComment = "";
        radio.infoLink = item.link;
        Radio93095.access$5000(radio);
        radio.infoDialogRequested = true;
        radio.showDialog(2);
    }
}
