/*
 * Unit tests of TrackLabelFormatter: tracks() builds video tracks from (bitrate, height) pairs,
 * and labels() applies a QualityTrackLabels of a suffix and label types, then returns each track's
 * label in list order. The cases cover bitrate, size and pixel labels, the added offset, keeping a
 * preset label, and standard quality names.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.ralronia.aegis.core.meta.QualityTrackLabels;
import com.ralronia.aegis.media.Track;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The quality labels' rules, on 16:9 video tracks of the given bitrates and heights. */
public class TrackLabelFormatterTest {
    private static List<Track> tracks(int... bitratesAndHeights) {
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < bitratesAndHeights.length; i += 2) {
            int height = bitratesAndHeights[i + 1];
            // The id is the pair's array index (0, 2, 4...), and the width follows from 16:9, so a
            // height of 360 gives 640.
            tracks.add(new Track(i, Track.TYPE_VIDEO, height, height * 16 / 9, bitratesAndHeights[i], null, null, null, null));
        }
        return tracks;
    }

    private static List<String> labels(int offset, String suffix, List<String> types, long durationMs, List<Track> tracks) {
        // The formatter sets the labels on the given tracks in place; they are read back
        // afterwards.
        new TrackLabelFormatter(offset).applyLabels(tracks, new QualityTrackLabels(suffix, types), durationMs);
        return tracks.stream().map(t -> t.label).collect(Collectors.toList());
    }

    @Test
    public void firstTypeFillsTheLabelsAndLaterTypesAppendBetweenTheSuffixCharacters() {
        // 1000000 bps is 976.56 kbps and over 60 s 7.15 MB; 1048576 bps is 7.5 MB, rounded up
        assertEquals(List.of("977 kbps ( 7 MB )", "1024 kbps ( 8 MB )"),
                labels(0, "()", List.of("kbps", "MB"), 60000, tracks(1000000, 360, 1048576, 720)));
        // no duration, no sizes; the offset is added to each bitrate
        assertEquals(List.of("1024 kbps"), labels(48576, "•", List.of("kbps", "MB"), 0, tracks(1000000, 360)));
        List<Track> labelled = tracks(1000000, 720);
        labelled.get(0).label = "Auto";
        // A preset label is kept, and the pixel height is appended between the suffix characters.
        assertEquals(List.of("Auto ( 720p )"), labels(0, "()", List.of("PIXELS"), 0, labelled));
    }

    @Test
    public void standardNamesGoByBitrateRankOrBySmallerSide() {
        // In these cases the lowest bitrate is LQ and the highest HQ; the middle tracks are SD,
        // numbered only when there is more than one.
        assertEquals(List.of("LQ", "SD 1", "SD 2", "HQ"),
                labels(0, "•", List.of("STANDARD_HQ"), 0, tracks(100000, 240, 200000, 360, 300000, 480, 400000, 720)));
        assertEquals(List.of("LQ", "SD", "HQ"), labels(0, "•", List.of("STANDARD_HQ"), 0, tracks(100000, 240, 200000, 360, 300000, 480)));
        // Every bitrate is 1, so only the height can tell the tracks apart: 360 is SD, 1080 HD,
        // 1200 FHD, 1440 2K and 2160 4K.
        assertEquals(List.of("SD", "HD", "FHD", "2K", "4K"), labels(0, "•", List.of("STANDARD_HD"), 0,
                tracks(1, 360, 1, 1080, 1, 1200, 1, 1440, 1, 2160)));
    }
}
