/*
 * Holds a media item's title, description and poster URI as mutable fields, compares and hashes
 * instances by those three values, and writes them to a Parcel in a fixed order that the Parcel
 * constructor reads back.
 */
package com.ralronia.aegis.player;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.ralronia.aegis.core.offline.ParcelCreator;

import java.util.Objects;

/**
 * Encapsulates media metadata.
 * <p>
 */
public class VdoMediaMetadata implements Parcelable {

    /**
     * Title and description start non-null, but the setters accept null, so readers should not
     * assume a non-null value.
     */
    public String title = "";
    public String description = "";
    public Uri poster = null;

    public VdoMediaMetadata() {
        //Intentional empty constructor
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setPoster(Uri poster) {
        this.poster = poster;
    }

    public Uri getPoster() {
        return poster;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        VdoMediaMetadata other = (VdoMediaMetadata) obj;
        // Objects.equals treats two null fields as equal, and hashCode uses the same three fields,
        // so equal instances hash alike.
        return Objects.equals(title, other.title) && Objects.equals(description, other.description)
                && Objects.equals(poster, other.poster);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, description, poster);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order title, description, poster must match the reads in the Parcel constructor, or
        // fields would be restored into the wrong slots.
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeParcelable(poster,i);
    }

    public VdoMediaMetadata(Parcel in) {
        title = in.readString();
        description = in.readString();
        poster = in.readParcelable(Uri.class.getClassLoader());
    }

    // 12 selects this class in the shared parcel creator
    public static final Creator<VdoMediaMetadata> CREATOR = new ParcelCreator(12);
}
