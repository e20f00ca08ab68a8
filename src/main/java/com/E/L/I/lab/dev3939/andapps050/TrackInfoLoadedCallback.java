package com.E.L.I.lab.dev3939.andapps050;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio106576 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio106576 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio106576.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio106576.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio106576.access$5500(owner);
        owner.showDialog(2);
    }
}
