/*
 * Exposes an ordered array of six string resource ids for issue-report labels through the single
 * IssueList instance, which the interface constant issues points at. getLabels returns the static
 * array itself, not a copy.
 */
package com.ralronia.aegis.core.gesture;

import com.ralronia.aegis.R;

public interface ReportIssues {
    IssueList issues = IssueList.instance;

    final class IssueList {
        public static final IssueList instance = new IssueList();

        public static final Integer[] labels = {R.string.vdo_report_does_not_start_playing,
                R.string.vdo_report_got_an_error_message,
                R.string.vdo_report_video_frame_dropping,
                R.string.vdo_report_audio_quality_poor,
                R.string.vdo_report_audio_video_out_of_sync,
                R.string.vdo_report_other};

        public final Integer[] getLabels() {
            return labels;
        }
    }
}
