/*
 * Holds the three views of one subtitle result row, looked up once by id so the adapter can bind
 * each cue without searching the layout again.
 */
package com.ralronia.aegis.ui.view.internal;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;

public final class SubtitleViewHolder extends RecyclerView.ViewHolder {
    public final AppCompatTextView textView;
    public final AppCompatTextView startTimeView;
    public final ConstraintLayout rootLayout;
    
    public SubtitleViewHolder(View itemView) {
        super(itemView);
        // findViewById yields null for an id missing from the inflated layout, and binding then
        // fails.
        this.startTimeView = itemView.findViewById(R.id.tv_start_time);
        this.textView = itemView.findViewById(R.id.tv_subtitle);
        this.rootLayout = itemView.findViewById(R.id.ll_root);
    }
}
