package com.ralronia.aegis.core.playback;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralronia.aegis.core.offline.ParcelCreator;

public class PlaybackRange implements Parcelable {
    /**
     * Start playback at this time (ms).
     */
    public final long startMs;

    /**
     * Playback ends at this time (ms).
     */
    public final long endMs;

    /**
     * Only the two-argument constructor or a parcel with a nonzero flag sets this to true. The
     * no-argument range is 0 to 0 and unset.
     */
    public boolean isSet;

    public PlaybackRange() {
        this.startMs = 0;
        this.endMs = 0;
        this.isSet = false;
    }

    /**
     * Creates a range that is marked as set.
     *
     * @param startMs start ms for playback
     * @param endMs   end ms for playback
     */
    public PlaybackRange(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.isSet = true;
    }

    public PlaybackRange(Parcel in) {
        // Read order must match writeToParcel: start, end, then the set flag as one byte.
        startMs = in.readLong();
        endMs = in.readLong();
        this.isSet = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeLong(startMs);
        dest.writeLong(endMs);
        dest.writeByte((byte) (isSet ? 1 : 0));
    }

    public static final Creator<PlaybackRange> CREATOR = new ParcelCreator(9);
}
