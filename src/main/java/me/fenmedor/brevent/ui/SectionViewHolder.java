/*
 * Holds the title and count views of a section header row in a RecyclerView.
 */
package me.fenmedor.brevent.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A section header row: its title and the count shown beside it.
 */
public class SectionViewHolder extends RecyclerView.ViewHolder {

    /**
     * The constructor does not set these views; they stay null until something assigns them.
     */
    TextView title;
    TextView count;

    public SectionViewHolder(View view) {
        super(view);
    }

}
