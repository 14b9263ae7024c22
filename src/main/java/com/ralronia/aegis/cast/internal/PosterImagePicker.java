package com.ralronia.aegis.cast.internal;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.common.images.WebImage;

import java.util.List;

public final class PosterImagePicker extends ImagePicker {
    @Override
    public final WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints imageHints) {
        int type = imageHints.getType();
        // Missing metadata or no images gives null.
        if (mediaMetadata == null || !mediaMetadata.hasImages()) {
            return null;
        }
        List<WebImage> list = mediaMetadata.getImages();
        // A single image serves every hint. Otherwise, the media route dialog background takes the
        // first image and any other type takes the second.
        if (list.size() == 1) {
            return list.get(0);
        }
        if (type == IMAGE_TYPE_MEDIA_ROUTE_CONTROLLER_DIALOG_BACKGROUND) {
            return list.get(0);
        }
        return list.get(1);
    }
}
