package com.ralronia.aegis.offline;

/**
 * Column names of the legacy offline tables (offline_vdos, vdo_queue) in vdo_offline.db.
 */
public final class VdoOfflineSchema {

    public static final String COLUMN_MEDIA_ID = "mediaId";

    private VdoOfflineSchema() {
    }
}
