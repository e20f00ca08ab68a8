/*
 * Connects a metadata fetch to the owning Audio106576 for one AudioItem. Fetched stream metadata
 * is passed to showTrackInfo with that item, and the URL of some failed fetches is kept in the
 * owner's lastBadHtml.
 */
package com.E.L.I.lab.dev3939.andapps050;

final class TrackMetadataListener implements MetadataFetchTask.TrackListener {
    final Audio106576 owner;
    final AudioItem item;

    TrackMetadataListener(Audio106576 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onInfoReady(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onStatusMessage(String url, int code) {
        // Only codes -1 and -3 store the url. Every other code is ignored.
        if (code == MetadataFetchTask.NO_CONNECTION || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            owner.lastBadHtml = url;
        }
    }
}
