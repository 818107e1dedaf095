/*
 * Runs as a Runnable against a Radio251991. It drops the pending track lookup and opens dialog 2
 * using only the item's own title and description, in place of tag data.
 */
package net.mivorio.dev729177.app882080;

final class AssetErrorRunnable implements Runnable {
    final Radio251991 radio;
    final AudioItem item;

    AssetErrorRunnable(Radio251991 radio, AudioItem item) {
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
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The scroll position is reset so the dialog shows its text from the top.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
