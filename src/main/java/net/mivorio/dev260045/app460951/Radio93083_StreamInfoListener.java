package net.mivorio.dev260045.app460951;

final class Radio93083_StreamInfoListener implements StreamInfoTask2.DialogResultListener {
    final Radio93083 this$0;
    final AudioItem val$item;

    Radio93083_StreamInfoListener(Radio93083 radio93083, AudioItem audioitem) {
        this$0 = radio93083;
        val$item = audioitem;
    }

    @Override
    public final void onResult(String s, int i) {
        // Only failure codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
        if (-3 == i || -1 == i) {
            this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }
}
