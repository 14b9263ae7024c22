/*
 * Pairs a DownloadOptions with the chosen track indices, built either directly or through Builder.
 * The indices are not checked against availableTracks here, and the array is stored as given, so
 * later changes to it show through.
 */
package com.ralronia.aegis.offline;

import androidx.annotation.NonNull;

/**
 * The tracks chosen for download: indices into {@link DownloadOptions#availableTracks}.
 */
public final class DownloadSelections {

    @NonNull
    public final DownloadOptions downloadOptions;
    @NonNull
    public final int[] selectedTrackIndices;

    public DownloadSelections(@NonNull DownloadOptions downloadOptions, @NonNull int[] selectedTrackIndices) {
        this.downloadOptions = downloadOptions;
        this.selectedTrackIndices = selectedTrackIndices;
    }

    /**
     * Builds a {@link DownloadSelections} for the given options and track indices.
     */
    public static class Builder {

        public final DownloadOptions downloadOptions;
        /**
         * Starts empty, so build() without setSelectedTrackIndices selects no tracks.
         */
        public int[] selectedTrackIndices = new int[0];

        public Builder(@NonNull DownloadOptions downloadOptions) {
            this.downloadOptions = downloadOptions;
        }

        /**
         * Returns the builder so calls can be chained; a second call replaces the first array.
         */
        public Builder setSelectedTrackIndices(@NonNull int[] selectedTrackIndices) {
            this.selectedTrackIndices = selectedTrackIndices;
            return this;
        }

        public DownloadSelections build() {
            return new DownloadSelections(downloadOptions, selectedTrackIndices);
        }
    }
}
