package com.ralronia.aegis.core.offline;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralronia.aegis.core.playback.PlaybackRange;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoMediaMetadata;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;

/**
 * The shared parcel creator. The int constructor selects the class: 9 PlaybackRange, 11
 * VdoInitParams, 12 VdoMediaMetadata. A subclass made with the no-argument constructor overrides
 * make(Parcel) and names its class as the type argument, for example
 * {@code new ParcelCreator<Track>() {...}}.
 */
@SuppressWarnings("unchecked")
public class ParcelCreator<T> implements Parcelable.Creator<T> {
    public final int type;

    public ParcelCreator() {
        this(0);
    }

    public ParcelCreator(int type) {
        this.type = type;
    }

    public T make(Parcel in) {
        switch (type) {
            case 9: return (T) new PlaybackRange(in);
            case 11: return (T) new VdoInitParams(in);
            case 12: return (T) new VdoMediaMetadata(in);
            default: throw new IllegalStateException("no parcel type " + type);
        }
    }

    @Override
    public T createFromParcel(Parcel in) {
        return make(in);
    }

    @Override
    public T[] newArray(int size) {
        switch (type) {
            case 9: return (T[]) new PlaybackRange[size];
            case 11: return (T[]) new VdoInitParams[size];
            case 12: return (T[]) new VdoMediaMetadata[size];
            default:
                // the type argument of the subclass, e.g. Track
                Class<?> cls = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass())
                        .getActualTypeArguments()[0];
                return (T[]) Array.newInstance(cls, size);
        }
    }
}
