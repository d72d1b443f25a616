package net.mivorio.dev260045.app460951;

final class Radio93075$17 implements Runnable {
    final Radio93075 radio;
    final AudioItem item;

    Radio93075$17(Radio93075 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio93075.resetTrackInfoState(radio);
        // Unlike the callback path, the refresh here runs before the fields are filled and before
        // showingTrackInfo is set.
        Radio93075.refreshTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        // Only the title and description come from the item. Every other field is blanked.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93075.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
