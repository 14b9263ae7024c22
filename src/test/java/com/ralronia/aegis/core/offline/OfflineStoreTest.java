/*
 * Exercises OfflineStore, reached by getInstance, through its resume positions, offline entries
 * and per-method usage counts. Each test uses its own media ids, and the usage test clears the
 * usage table first, so rows left by other calls do not change what is asserted.
 */
package com.ralronia.aegis.core.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.ralronia.aegis.core.metadata.UsageRecord;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineStoreTest {

    private OfflineStore store() {
        return OfflineStore.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void resumePositionsAreStoredReadAndCleared() {
        OfflineStore store = store();
        // An id never stored gives null itself, not a pair with null fields.
        assertNull(store.loadResume("m1"));

        long before = System.currentTimeMillis();
        // The second store overwrites the first; the pair read back carries the position string
        // and the time it was saved.
        store.storeResume("m1", "42000");
        store.storeResume("m1", "43000");
        Pair<String, Date> resume = store.loadResume("m1");
        assertEquals("43000", resume.first);
        assertTrue(resume.second.getTime() >= before);

        // Ids with no row are left out of the map rather than mapped to null.
        Map<String, Date> played = store.getLastPlayedTimes(new String[]{"m1", "never-played"});
        assertEquals(Collections.singleton("m1"), played.keySet());

        // the position goes, the last played time stays unless the row is deleted
        store.clearResume("m1", false);
        assertNull(store.loadResume("m1").first);
        assertNotNull(store.getLastPlayedTimes(new String[]{"m1"}).get("m1"));
        // With true the whole row is deleted, so loadResume returns null again.
        store.clearResume("m1", true);
        assertNull(store.loadResume("m1"));
    }

    @Test
    public void offlineEntriesKeepMetaAndWaitForDeletion() {
        OfflineStore store = store();
        store.saveMeta("m2", "s1", "{\"title\":\"t\"}", "lic-code");
        assertEquals("{\"title\":\"t\"}", store.getOfflineMeta("m2"));
        assertEquals("lic-code", store.getAnnotationCode("m2"));

        store.setMediaHidden("m2", true);
        // Hiding keeps the entry, so containsMedia still finds it.
        assertTrue(store.containsMedia("m2"));
        assertTrue(store.getHiddenMediaIds().contains("m2"));
        // while it plays it is hidden but not removable
        store.updateEntry("m2", false);
        assertFalse(store.getPendingRemovals().contains("m2"));
        store.updateEntry("m2", true);
        assertTrue(store.getPendingRemovals().contains("m2"));
        // removeMedia deletes the entry together with its hidden mark.
        store.removeMedia("m2");
        assertFalse(store.containsMedia("m2"));
        assertFalse(store.getHiddenMediaIds().contains("m2"));
    }

    @Test
    public void usageCallsAreCountedPerMethodUntilCleared() {
        OfflineStore store = store();
        // Cleared first so that rows from earlier calls do not change the counts.
        store.clearUsageRecords();
        store.log("load", "com.ralronia.aegis.player.VdoPlayerView");
        store.log("load", "com.ralronia.aegis.player.VdoPlayerView");
        store.log("remove", "com.ralronia.aegis.offline.VdoDownloadManager");

        List<UsageRecord> records = store.getUsageRecords();
        assertEquals(2, records.size());
        for (UsageRecord record : records) {
            // Rows are keyed by class and method: the two load calls on VdoPlayerView make one row
            // with count 2, and the remove call makes another with count 1.
            String key = record.getApi() + "." + record.getFunction();
            assertEquals(key.endsWith("VdoPlayerView.load") ? 2 : 1, record.count);
        }
        store.clearUsageRecords();
        assertTrue(store.getUsageRecords().isEmpty());
    }
}
