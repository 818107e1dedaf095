/*
 * Finishes a track-info lookup for Radio251991: when the lookup reports back, it closes dialog 3,
 * copies the tags plus the AudioItem's own title and description into the screen's fields, clears
 * the pending item and task references, and opens dialog 2.
 */
package net.mivorio.dev729177.app882080;

final class TrackInfoListener implements TrackInfoCallback {
    final Radio251991 radio;
    final AudioItem item;

    TrackInfoListener(Radio251991 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Closes dialog 3 and fills the track info fields before showing dialog 2. Without info,
     * artist, album and year become empty strings, so no values from an earlier track remain.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            // Tags missing from the file stay null here, unlike the empty strings of the failure
            // branch.
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        // Always empty on this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Reset so the new track's details start unscrolled instead of keeping the previous
        // position.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoTask = null;
        this.radio.showDialog(2);
    }
}
