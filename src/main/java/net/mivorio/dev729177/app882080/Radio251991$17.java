package net.mivorio.dev729177.app882080;

final class Radio251991$17 implements Runnable {
    final Radio251991 radio;
    final AudioItem item;

    Radio251991$17(Radio251991 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fallback when there is no track metadata. Dialog 2 shows only the item's title and
     * description, and every other field is set to empty.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio251991.stopRefreshAnimation(this.radio);
        Radio251991.clearTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio251991.updateTrackList(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
