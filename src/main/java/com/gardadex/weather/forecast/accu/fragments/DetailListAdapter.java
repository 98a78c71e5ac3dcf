/*
 * Binds a list of ready-made rows to recycled row views and reports taps by position. The screen
 * passes the rows and a listener to the constructor; onCreateViewHolder inflates a row view whose
 * child views RowHolder looks up once, and onBindViewHolder copies one Row's five values into them
 * and sets a click listener. Taps reach the listener as the holder's current adapter position.
 */
package com.gardadex.weather.forecast.accu.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.accurate.weather.forecast.apps.R;

import java.util.List;

/**
 * The one list adapter of the detail-list screens: each row shows a title with a subtitle under
 * it (the day name and date, or the hour and day), an icon, a summary and a value (the min/max or
 * the temperature). The screen builds the rows already formatted.
 */
class DetailListAdapter extends RecyclerView.Adapter<DetailListAdapter.RowHolder> {

    /**
     * Told the position of a tapped row.
     */
    interface OnRowClickListener {
        void onRowClicked(int position);
    }

    /**
     * One formatted row.
     */
    static class Row {
        final String title;
        final String subtitle;
        final int iconRes;
        final String summary;
        final String value;

        Row(String title, String subtitle, int iconRes, String summary, String value) {
            this.title = title;
            this.subtitle = subtitle;
            this.iconRes = iconRes;
            this.summary = summary;
            this.value = value;
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView subtitleText;
        final ImageView iconImage;
        final TextView summaryText;
        final TextView valueText;

        RowHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.tv_row_title);
            subtitleText = (TextView) itemView.findViewById(R.id.tv_row_subtitle);
            iconImage = (ImageView) itemView.findViewById(R.id.iv_row_icon);
            summaryText = (TextView) itemView.findViewById(R.id.tv_row_summary);
            valueText = (TextView) itemView.findViewById(R.id.tv_row_value);
        }
    }

    private final List<Row> rows;
    private final OnRowClickListener listener;

    DetailListAdapter(List<Row> rows, OnRowClickListener listener) {
        this.rows = rows;
        this.listener = listener;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout parameters but not attached, since the
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail_row, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        Row row = rows.get(position);
        holder.titleText.setText(row.title);
        holder.subtitleText.setText(row.subtitle);
        // Set both ways on each bind because views are reused: a row with an empty or null
        // subtitle hides the line, and the next row bound to that view shows it again.
        holder.subtitleText.setVisibility(row.subtitle == null || row.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        holder.iconImage.setImageResource(row.iconRes);
        holder.summaryText.setText(row.summary);
        holder.valueText.setText(row.value);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time rather than taken from position, so the index stays right if
                // rows moved; NO_POSITION means the holder is no longer bound, and the tap is
                // dropped.
                int adapterPosition = holder.getBindingAdapterPosition();
                if (listener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onRowClicked(adapterPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list must be non-null; an empty list shows no rows.
        return rows.size();
    }
}
