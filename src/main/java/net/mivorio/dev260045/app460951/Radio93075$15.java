package net.mivorio.dev260045.app460951;

final class Radio93075$15 implements ShoutcastInfoRequest.DialogResultListener {
    final Radio93075 radio;
    final AudioItem item;

    Radio93075$15(Radio93075 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onDialogAction(String html, int which) {
        // Only these two which values record the HTML. Every other value is ignored.
        if ((which == -3) || (which == -1)) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onDialogResult(ShoutcastInfo info) {
        // The result is handed straight to the activity's static helper.
        Radio93075.showTrackInfo(radio, item, info);
    }
}
