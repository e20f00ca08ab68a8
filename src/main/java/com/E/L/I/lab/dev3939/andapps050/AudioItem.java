/*
 * Describes one playlist track by uri, titles and type, and carries it between components as a
 * Parcelable. The type decides whether the track is played from assets, streamed or can be cached,
 * and isSameAs compares tracks by type and uri.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path for an asset, and a URL for the other
 * types; it is also the key of the track in the offline cache.
 */
public class AudioItem implements Parcelable {

	/** Kind of track, written in the playlist arrays and files as its token. */
	public enum Type {
		ASSET("asset"), REMOTE("remote"), LIVE("live"), PODCAST("podcast");

		public final String token;

		Type(String token) {
			this.token = token;
		}

		public boolean isLive() {
			return this == LIVE;
		}

		/** The type of a token; an unknown or missing token is a remote file. */
		public static Type of(String token) {
			for (Type type : values()) {
				if (type.token.equals(token)) {
					return type;
				}
			}
			return REMOTE;
		}
	}

	/**
	 * Never matches any item, not even itself, in isSameAs.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** Played from a URL: the share text then carries the uri. */
	public boolean isStream() {
		// PODCAST is neither a stream nor cacheable.
		return type == Type.REMOTE || type == Type.LIVE;
	}

	public boolean isLocalAsset() {
		return type == Type.ASSET;
	}

	/** A remote file can be downloaded to the offline cache. */
	public boolean isCacheable() {
		return type == Type.REMOTE;
	}

	public boolean isSameAs(AudioItem other) {
		// Needs the same type and an equal non-null uri; titles and other fields are ignored.
		return other != null && this != EMPTY && other != EMPTY
				&& type == other.type && uri != null && uri.equals(other.uri);
	}

	/** The shared item that stands for "no item" and matches no real one. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Written in this order, and createFromParcel must read the fields back in exactly the
		// same order.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// The type travels as its token and comes back through Type.of.
		out.writeString(type.token);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The type is null here and set a few lines below, once its token has been read.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.of(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
