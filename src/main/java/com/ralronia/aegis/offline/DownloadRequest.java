package com.ralronia.aegis.offline;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Describes one offline download: the streams to fetch and how the download notification looks.
 * localStorageFolder is kept only for legacy callers.
 */
public final class DownloadRequest {

    @NonNull
    public final DownloadSelections downloadSelections;
    @NonNull
    public final String localStorageFolder;
    @Nullable
    public final String notificationTitle;
    @Nullable
    public final String notificationDescription;
    public final boolean showNotification;

    /**
     * Constructs a request to download streams for an offline player.
     *
     * @param downloadSelections {@link DownloadSelections} object to use for stream selection
     *                           during download
     * @param localStorageFolder parameter kept for legacy compatibility. pass an empty string ("")
     *                           or null
     * @see Downloader downloader to use a DownloadRequest object
     * @see DownloadSelections.Builder
     */
    @SuppressWarnings("ConstantConditions")
    public DownloadRequest(@NonNull DownloadSelections downloadSelections, @NonNull String localStorageFolder) {
        // Requests made with this constructor show a notification with no title or description.
        this(downloadSelections, localStorageFolder, /* showNotification= */ true, null, null);
    }

    public DownloadRequest(@NonNull DownloadSelections downloadSelections,
                            @NonNull String localStorageFolder,
                            boolean showNotification,
                            @Nullable String notificationTitle,
                            @Nullable String notificationDescription) {
        this.downloadSelections = downloadSelections;
        this.localStorageFolder = localStorageFolder;
        this.showNotification = showNotification;
        this.notificationTitle = notificationTitle;
        this.notificationDescription = notificationDescription;
    }

    /**
     * Fields are copied when build() is called, so setter calls made after build() do not affect
     * requests already built.
     */
    public static class Builder {

        public final DownloadSelections downloadSelections;
        public final String localStorageFolder;
        public String notificationTitle;
        public String notificationDescription;

        /**
         * Construct a request to download streams for an offline player.
         *
         * @param downloadSelections {@link DownloadSelections} object to use for stream selection
         * @see Downloader downloader to use a DownloadRequest object
         * @see com.ralronia.aegis.offline.DownloadSelections.Builder
         */
        public Builder(@NonNull DownloadSelections downloadSelections) {
            // Passes "" as the legacy folder argument.
            this(downloadSelections, "");
        }

        /**
         * <p>Construct a request to download streams for an offline player.</p>
         *
         * @param downloadSelections {@link DownloadSelections} object to use for stream selection
         * @param localStorageFolder parameter kept for legacy compatibility. pass an empty string ("")
         *                           or null
         * @see Downloader downloader to use a DownloadRequest object
         * @see DownloadSelections.Builder
         * @deprecated
         */
        @Deprecated
        public Builder(@NonNull DownloadSelections downloadSelections, @NonNull String localStorageFolder) {
            this.downloadSelections = downloadSelections;
            this.localStorageFolder = localStorageFolder;
        }

        public Builder setNotificationDescription(String notificationDescription) {
            this.notificationDescription = notificationDescription;
            return this;
        }

        public Builder setNotificationTitle(String notificationTitle) {
            this.notificationTitle = notificationTitle;
            return this;
        }

        public DownloadRequest build() {
            String newNotificationTitle = this.notificationTitle;
            String newNotificationDescription = this.notificationDescription;
            DownloadSelections newDownloadSelections = this.downloadSelections;
            String newLocalStorageFolder = this.localStorageFolder;
            // build() always produces showNotification true, as the two-argument constructor does,
            // so the title and description set here are shown.
            boolean newShowNotification = true;
            return new DownloadRequest(newDownloadSelections, newLocalStorageFolder,
                    newShowNotification, newNotificationTitle, newNotificationDescription);
        }
    }
}
