package com.gardadex.weather.forecast.accu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.models.BarChartItem;

import java.util.ArrayList;

/**
 * The home page's daily bar chart, under the day list: per day the max temperature over a bar
 * and the min under it, in the chosen unit. A bar's length is the day's spread (value) against
 * the largest spread of the list (progressMax): with spreads 6 and 12, the first bar is half as
 * long as the second.
 */
public class DailyBarAdapter extends RecyclerView.Adapter<DailyBarAdapter.BarHolder> {

    /**
     * Bar lengths in dp: the shortest (no spread) and the longest (the largest spread).
     */
    private static final int MIN_BAR_DP = 6;
    private static final int MAX_BAR_DP = 72;

    private final Context context;
    private final ArrayList<BarChartItem> bars;

    /**
     * @param context the page's context
     * @param bars    one bar per day, its values already in the chosen unit
     */
    public DailyBarAdapter(Context context, ArrayList<BarChartItem> bars) {
        this.context = context;
        // A null list is shown as empty.
        this.bars = bars != null ? bars : new ArrayList<BarChartItem>();
    }

    @Override
    public BarHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_day_bar, parent, false);
        return new BarHolder(view);
    }

    @Override
    public void onBindViewHolder(BarHolder holder, int position) {
        BarChartItem bar = bars.get(position);
        // Values are shown as stored; the unit is chosen before the bars are built.
        holder.maxText.setText(bar.max + "°");
        holder.minText.setText(bar.min + "°");
        // share is capped at 1 when a value exceeds progressMax. A progressMax of 0 or less gives
        // the shortest bar instead of dividing by zero.
        float share = bar.progressMax > 0 ? Math.min(1f, (float) bar.value / bar.progressMax) : 0f;
        float density = context.getResources().getDisplayMetrics().density;
        // The existing params are changed in place, so the item layout must give view_bar layout
        // params.
        ViewGroup.LayoutParams params = holder.barView.getLayoutParams();
        // This converts dp to px. For example, share 0.5 at density 2 gives (6 + 66 × 0.5) × 2 =
        // 78 px, and share 1 gives 144 px.
        params.height = Math.round((MIN_BAR_DP + (MAX_BAR_DP - MIN_BAR_DP) * share) * density);
        holder.barView.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return bars.size();
    }

    /**
     * The views of one bar.
     */
    static class BarHolder extends RecyclerView.ViewHolder {
        final TextView maxText;
        final View barView;
        final TextView minText;

        BarHolder(View itemView) {
            super(itemView);
            maxText = (TextView) itemView.findViewById(R.id.tv_bar_max);
            barView = itemView.findViewById(R.id.view_bar);
            minText = (TextView) itemView.findViewById(R.id.tv_bar_min);
        }
    }
}
