/*
 * Ties one fetch to a Radio251991 screen and the item it was started for. Failures write the
 * stream url into the screen's lastBadHtml field, and results are passed with the item to
 * showTrackInfo.
 */
package net.mivorio.dev729177.app882080;

/**
 * Listener for a metadata fetch. Status codes -3 and -1 store the stream's url in lastBadHtml, and every
 * other code is ignored. A track result goes to showTrackInfo.
 */
final class MetadataListener implements MetadataFetchTask.InfoListener {
    final Radio251991 radio;
    final AudioItem item;

    MetadataListener(Radio251991 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatusUpdate(String url, int statusCode) {
        // STATUS_IO_ERROR (-2) matches no case, so timeouts and connection failures leave
        // lastBadHtml as it was.
        switch (statusCode) {
            case MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE: this.radio.lastBadHtml = url; break;
            case MetadataFetchTask.STATUS_HTTP_ERROR: this.radio.lastBadHtml = url; break;
        }
    }

    @Override
    public final void onInfoLoaded(TrackMetadata metadata) {
        // Also called after a failure, with TrackMetadata.empty(), so the screen gets a result for
        // every fetch that is not cancelled.
        this.radio.showTrackInfo(this.item, metadata);
    }
}
