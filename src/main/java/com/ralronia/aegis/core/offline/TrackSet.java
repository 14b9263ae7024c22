/*
 * Holds a track array as given. EMPTY shares one zero-length array, and a null array is accepted.
 */
package com.ralronia.aegis.core.offline;

import androidx.annotation.Nullable;

import com.ralronia.aegis.media.Track;

public final class TrackSet {

    public static final TrackSet EMPTY = new TrackSet(new Track[0]);

    public final Track[] tracks;

    public TrackSet(@Nullable Track[] tracks) {
        this.tracks = tracks;
    }

}
