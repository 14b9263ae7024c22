/*
 * Describes one selectable audio, video or captions track as a value whose fields are final except
 * label, and which can travel in a Parcel. Two shared instances, DISABLE_CAPTIONS and
 * SET_ADAPTIVE, stand for the captions-off and automatic-quality choices, and toString recognizes
 * them by identity. Equality and hashing use id, type, size, bitrate, language, groupId and
 * streamIndex, and ignore label, codec and mimeType. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package com.ralronia.aegis.media;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.ralronia.aegis.core.offline.ParcelCreator;

import java.util.Objects;

public final class Track implements Parcelable  {
    /**
     * toString prints this and any other type outside 1 to 3 as unknown.
     */
    public static final int TYPE_UNKNOWN = -1;

    /**
     * Type constant for audio tracks.
     */
    public static final int TYPE_AUDIO = 1;

    /**
     * Type constant for video tracks.
     */
    public static final int TYPE_VIDEO = 2;

    /**
     * Type constant for captions tracks.
     */
    public static final int TYPE_CAPTIONS = 3;

    /**
     * An instance where {@link #type} is {@link #TYPE_CAPTIONS} to signify "Turn off captions".
     */
    public static final Track DISABLE_CAPTIONS = new Track(-1, TYPE_CAPTIONS, -1, -1, -1, null, null, null, null);

    /**
     * An instance where {@link #type} is {@link #TYPE_VIDEO} to signify "Set automatic video quality management"
     */
    public static final Track SET_ADAPTIVE = new Track(-2, TYPE_VIDEO, -1, -1, -1, null, null, null, null);

    /**
     * The sentinels use ids -1 and -2 with -1 sizes and no language, so a real track built with
     * those same values would compare equal to a sentinel.
     */
    public final int id;
    public final int type;

    public final int height, width, bitrate;
    @Nullable public final String language;
    /**
     * The only non-final field; equals and hashCode ignore it, so changing it does not move a
     * Track within a hash set.
     */
    @Nullable public String label;
    public final String codec;
    public final String mimeType;

    public final String groupId;
    /**
     * Set to -1, with groupId null, by the nine-argument constructor.
     */
    public final int streamIndex;

    public Track(int id, int type, int height, int width, int bitrate,
                 @Nullable String language, @Nullable String label, @Nullable String codec,
                 @Nullable String mimeType) {
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.language = language;
        this.label = label;

        this.codec = codec;
        this.mimeType = mimeType;

        this.streamIndex = -1;
        this.groupId = null;
    }

    /**
     * groupId and index take part in equals, so two tracks that differ only in these are not
     * equal.
     */
    public Track(int id, int type, int height, int width, int bitrate,
                 @Nullable String language, @Nullable String label,
                 @Nullable String codec, @Nullable String mimeType,
                 String groupId, int index) {
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.language = language;
        this.label = label;

        this.groupId = groupId;
        this.codec = codec;
        this.mimeType = mimeType;

        this.streamIndex = index;
    }

    public Track(Parcel inParcel) {
        id = inParcel.readInt();
        type = inParcel.readInt();
        // The order here is bitrate, width, height, unlike the constructor parameters (height,
        // width, bitrate); it must match writeToParcel field for field or values land in the wrong
        // fields.
        bitrate = inParcel.readInt();
        width = inParcel.readInt();
        height = inParcel.readInt();
        language = inParcel.readString();
        streamIndex = inParcel.readInt();
        groupId = inParcel.readString();
        codec = inParcel.readString();
        mimeType = inParcel.readString();
        label = inParcel.readString();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Track other = (Track) o;

        if (id != other.id) return false;
        if (type != other.type) return false;
        if (bitrate != other.bitrate) return false;
        if (width != other.width) return false;
        if (height != other.height) return false;
        if (!Objects.equals(groupId, other.groupId)) return false;
        if (streamIndex != other.streamIndex) return false;
        // Language is compared null-safely, and two tracks that differ only in label, codec or
        // mimeType are equal.
        return language != null ? language.equals(other.language) : other.language == null;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + type;
        result = 31 * result + bitrate;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + (language != null ? language.hashCode() : 0);
        // label, codec and mimeType are left out, as equals leaves them out.
        result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
        result = 31 * result + streamIndex;
        return result;
    }

    @Override
    public String toString() {
        // Identity, not equals: a copy of a sentinel, such as one rebuilt from a Parcel, is equal
        // to it yet prints in the bracket form below.
        if (this == DISABLE_CAPTIONS) {
            return "Turn off captions";
        } else if (this == SET_ADAPTIVE) {
            return "Auto";
        }
        String trackType = type == TYPE_AUDIO ? "aud" : type == TYPE_VIDEO ? "vid" : type == TYPE_CAPTIONS ? "sub" : "unknown";
        // Integer division by 1024, e.g. bitrate 1500000 prints 1464kbps, and the sentinels' -1
        // prints 0kbps.
        return "[" + id + ": " + trackType  +", " + language + ", " + width + " x " + height +
                ", " + bitrate / 1024 + "kbps" + ", groupId " + groupId + ", streamIndex " + streamIndex +
                ", codec " + codec + ", mimeType " + mimeType +   "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeInt(bitrate);
        dest.writeInt(width);
        dest.writeInt(height);
        // writeString and readString carry null through, so nullable strings round-trip as null.
        dest.writeString(language);
        dest.writeInt(streamIndex);
        dest.writeString(groupId);
        dest.writeString(codec);
        dest.writeString(mimeType);
        dest.writeString(label);
    }

    /**
     * Hands each Parcel to the Parcel constructor through make.
     */
    public static final Parcelable.Creator<Track> CREATOR = new ParcelCreator<Track>() {
        @Override
        public Track make(Parcel inParcel) {
            return new Track(inParcel);
        }
    };
}
