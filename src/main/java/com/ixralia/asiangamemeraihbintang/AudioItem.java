package com.ixralia.asiangamemeraihbintang;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (a path with no scheme, relative to the playlist's
 * folder), a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The names of these constants are the values of the track-types arrays.
     */
    public enum Type {
        FILE,
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final Type type;

    AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        year = builder.year;
        type = builder.type != null ? builder.type : Type.FILE;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trims the URI and drops a trailing slash, so "http://a/b/" and "http://a/b" are one track.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Two items are the same track when both are null, or their normalized URIs match without case.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean isRemote() {
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public boolean isAsset() {
        return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
    }

    /**
     * Only a remote URI means something to the one the track is shared with.
     */
    public boolean hasShareUri() {
        return isRemote();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return equal(uri, item.uri) && equal(title, item.title) && equal(description, item.description)
                && equal(album, item.album) && equal(artist, item.artist) && equal(year, item.year)
                && type == item.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            Builder builder = new Builder();
            builder.uri = source.readString();
            builder.title = source.readString();
            builder.description = source.readString();
            builder.album = source.readString();
            builder.artist = source.readString();
            builder.year = source.readString();
            builder.type = Type.valueOf(source.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String year;
        public Type type;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
