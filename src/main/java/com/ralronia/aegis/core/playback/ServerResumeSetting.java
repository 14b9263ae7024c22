/*
 * Carries a media id and resume position through a Parcel. writeToParcel writes the string then
 * the long, and CREATOR reads them back in that same order, so the two must always change
 * together.
 */
package com.ralronia.aegis.core.playback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A resume position for a media, sent by the broadcast "server_resume_setting_action".
 */
public final class ServerResumeSetting implements Parcelable {
    public final String mediaId;
    public final long resumeTimeMs;

    public ServerResumeSetting(String mediaId, long resumeTimeMs) {
        this.mediaId = mediaId;
        this.resumeTimeMs = resumeTimeMs;
    }

    /**
     * newArray only allocates; its elements start out null.
     */
    public static final Creator<ServerResumeSetting> CREATOR = new Creator<ServerResumeSetting>() {
        @Override
        public ServerResumeSetting createFromParcel(Parcel in) {
            return new ServerResumeSetting(in.readString(), in.readLong());
        }

        @Override
        public ServerResumeSetting[] newArray(int size) {
            return new ServerResumeSetting[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, as the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaId);
        dest.writeLong(resumeTimeMs);
    }
}
