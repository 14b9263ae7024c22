/*
 * Backs a subtitle search list. setSubtitles replaces the cue list, optionally keeping only cues
 * inside a clip range, and notifies the RecyclerView. The RecyclerView then inflates one result
 * row per cue and binds the cue's text, a formatted start time and a click handler that hands the
 * cue to OnCueClickListener.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SubtitleSearchAdapter extends RecyclerView.Adapter<SubtitleViewHolder> {

    public List<SubtitleCue> subtitles;
    public final LayoutInflater inflater;
    public final long rangeStart;
    public final long rangeEnd;
    public final OnCueClickListener clickListener;
    /**
     * When true, setSubtitles keeps silent cues plus cues starting within [rangeStart, rangeEnd],
     * and gives each kept cue rangeStart as its offset.
     */
    public final boolean filterEnabled;

    public interface OnCueClickListener {
        void onCueClick(SubtitleCue cue);
    }

    public SubtitleSearchAdapter(Context context, boolean filterEnabled, long rangeStart, long rangeEnd, OnCueClickListener clickListener) {
        this.subtitles = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.filterEnabled = filterEnabled;
        this.clickListener = clickListener;
    }

    public void setSubtitles(List<SubtitleCue> subtitles) {
        this.subtitles.clear();
        if (!filterEnabled) {
            // Copies the input, so later changes to the caller's list do not alter the rows.
            this.subtitles = new ArrayList<>(subtitles);
        } else {
            // With range 5000..10000 a cue at 7000 is kept and one at 12000 is dropped; with
            // rangeEnd -1 only silent cues remain. peek changes the caller's cue objects, and
            // toList keeps the input order.
            this.subtitles = subtitles.parallelStream()
                    .filter(cue -> cue.isSilent() || (rangeEnd != -1 && (cue.getStartTime() >= rangeStart && cue.getStartTime() <= rangeEnd)))
                    .peek(cue -> cue.setOffset(rangeStart))
                    .collect(Collectors.toList());

        }
        notifyDataSetChanged();
    }

    public void clearSubtitles() {
        this.subtitles.clear();
        notifyDataSetChanged();
    }

    @Override
    public SubtitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.vdo_subtile_search_result_view, parent, false);
        return new SubtitleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SubtitleViewHolder holder, int position) {
        SubtitleCue cue = subtitles.get(position);
        // Start time is read as milliseconds: 3725000 gives 3725 seconds and "01:02:05", while
        // 125000 gives "02:05"; hours wrap at 24.
        long totalSeconds = cue.getStartTime() / 1000;
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds / 60 % 60;
        long hours = totalSeconds / 3600 % 24;
        // Concatenation shows a null text as the word "null".
        holder.textView.setText(cue.getText() + "");
        if (hours > 0) {
            holder.startTimeView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        } else {
            holder.startTimeView.setText(String.format("%02d:%02d", minutes, seconds));
        }
        // clickListener is called without a null check, so it must be non-null when rows are
        // clicked.
        holder.rootLayout.setOnClickListener(v -> clickListener.onCueClick(cue));
    }

    @Override
    public int getItemCount() {
        return subtitles.size();
    }
}
