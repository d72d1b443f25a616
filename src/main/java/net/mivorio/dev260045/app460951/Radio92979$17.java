package net.mivorio.dev260045.app460951;

final class Radio92979$17 implements Runnable {
    final Radio92979 owner;
    final /* synthetic */ AudioItem val$track;

    Radio92979$17(Radio92979 radio92979, AudioItem audioItem) {
        owner = radio92979;
        val$track = audioItem;
    }

    /**
     * Same fields as the null-info case of Radio92979$16, but access$5500 runs before the fields
     * are set rather than after.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio92979.access$5300(owner);
        Radio92979.access$5500(owner);
        owner.trackInfoTitle = val$track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$track.description;
        Radio92979.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
