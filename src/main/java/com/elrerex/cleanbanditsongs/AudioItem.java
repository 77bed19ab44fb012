/*
 * Parcelable track record: a uri, display texts, optional tags and a Type that may be null. Its
 * predicates decide how a track is handled; e.g. isCacheable admits only http or https URIs that
 * are not live, and matches compares by uri and type alone. The parcel constructor reads the
 * fields in the order writeToParcel writes them, with the type carried as its enum name.
 */
package com.elrerex.cleanbanditsongs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}. Parcelable because the screen keeps the item whose track info
 * it is fetching in its saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * The names of the track-types string array: ASSET is a file bundled under the playlist's
     * folder in the assets, URL a remote file, SHOUTCAST a live stream and PODCAST a feed URL that
     * an expanding playlist turns into the tracks it lists.
     */
    public enum Type {
        ASSET, URL, SHOUTCAST, PODCAST;

        /** A live stream has no end and no file, so it is never cached or read for tags. */
        public boolean isLive() {
            return this == SHOUTCAST;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no real track, used where no entry may count as current. */
    public static AudioItem empty() {
        // Empty strings rather than nulls, so isUrl is false and matches compares against "".
        return new AudioItem("", "", "", null);
    }

    public boolean isUrl() {
        return this.uri != null && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return this.type == Type.ASSET;
    }

    /** Only remote files can be downloaded into the cache; a live stream never ends. */
    public boolean isCacheable() {
        // A null type counts as not live; e.g. an https uri with no type is cacheable, while a uri
        // without an http or https prefix never is, whatever its type.
        return isUrl() && (this.type == null || this.type.isLive() == false);
    }

    /** The same track: same uri and type. Titles and tags may differ between fetches of a feed. */
    public boolean matches(AudioItem other) {
        // TextUtils.equals treats two null uris as equal; the other fields are not compared.
        return other != null && TextUtils.equals(this.uri, other.uri) && this.type == other.type;
    }

    /** Like {@link #matches(AudioItem)}, and true when both are null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // When either is null, true only if both are.
            return a == b;
        }
        return a.matches(b);
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one needs the same change in the
     * other.
     */
    protected AudioItem(Parcel in) {
        this.uri = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        final String typeName = in.readString();
        // A null name stands for a null type; an unknown name makes valueOf throw
        // IllegalArgumentException.
        this.type = typeName != null ? Type.valueOf(typeName) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        // A null type is written as a null string, which the parcel constructor turns back into
        // null.
        dest.writeString(this.type != null ? this.type.name() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
