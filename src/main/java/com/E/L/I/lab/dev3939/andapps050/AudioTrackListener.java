/*
 * Receives the result of a metadata fetch for one item and passes it to the activity. Ready
 * metadata goes to Audio106237.showTrackInfo, and two status codes save the url on the activity.
 */
package com.E.L.I.lab.dev3939.andapps050;

final class AudioTrackListener implements MetadataFetchTask.TrackListener {
        final Audio106237 activity;
        final AudioItem item;

        AudioTrackListener(Audio106237 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onInfoReady(StreamMetadata metadata) {
            Audio106237.showTrackInfo(activity, item, metadata);
        }

        @Override
        public final void onStatusMessage(String url, int code) {
            // Only codes -3 and -1 keep the stream uri, stored in lastBadHtml. Every other error code
            // is ignored.
            switch (code) {
                // Any code not listed below returns here without changing the activity. The
                // default label coming first does not change which case matches.
                default:
                    return;

                case MetadataFetchTask.NOT_A_STATUS_PAGE:
                case MetadataFetchTask.NO_CONNECTION:
                    activity.lastBadHtml = url;
                    return;
            }
        }
    }
