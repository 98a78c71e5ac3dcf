package com.gardadex.weather.forecast.accu.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.models.weather.DataDay;
import com.gardadex.weather.forecast.accu.utils.DateFormatter;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.gardadex.weather.forecast.accu.weather.ItemClickListener;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * The home page's day list: one column per day with the day name and date at the place, and the
 * icon (the temperatures are in the bar chart under it). A tap on the day (rl_day_of_week) opens
 * that day (onDayClicked with its position); a tap on the rest of the item (ll_day, the "more"
 * line) asks for the full day list (onMoreClicked). A touch is reported first (onItemTouch with
 * the ll_day item), so the page can keep the pager from taking the horizontal scroll.
 */
public class DailyAdapter extends RecyclerView.Adapter<DailyAdapter.DayHolder> {

    private final Context context;
    private final ArrayList<DataDay> days;
    private final TimeZone timeZone;
    private final ItemClickListener listener;

    /**
     * @param context    the page's context
     * @param days       the days to show, times in epoch seconds
     * @param timezoneId the place's time zone id (e.g. "Europe/Paris"); null means the device's
     * @param listener   told of taps and touches
     */
    public DailyAdapter(Context context, ArrayList<DataDay> days, String timezoneId, ItemClickListener listener) {
        this.context = context;
        // A null list is shown as empty.
        this.days = days != null ? days : new ArrayList<DataDay>();
        // TimeZone.getTimeZone returns GMT for an unknown id rather than failing.
        this.timeZone = timezoneId != null ? TimeZone.getTimeZone(timezoneId) : TimeZone.getDefault();
        this.listener = listener;
    }

    @Override
    public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_day, parent, false);
        return new DayHolder(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final DayHolder holder, int position) {
        DataDay day = days.get(position);
        // This converts seconds to ms in long arithmetic. For example, 1,700,000,000 s is
        // 1,700,000,000,000 ms, far beyond the int range.
        long timeMs = day.getTime() * 1000L;
        // The offset is taken at that exact instant, so daylight saving is right for each day. For
        // example, Europe/Paris gives 3,600,000 ms in January and 7,200,000 ms in July.
        int offset = timeZone.getOffset(timeMs);
        holder.dayNameText.setText(DateFormatter.formatLocalTime(timeMs, offset, "EEE", context));
        holder.dateText.setText(DateFormatter.formatLocalDate(timeMs, offset, context));
        holder.iconImage.setImageResource(WeatherUtils.getWeatherIconResource(day.getIcon()));

        holder.dayOfWeekLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time. It is NO_POSITION while the item is changing,
                // and the tap is then dropped.
                int adapterPosition = holder.getBindingAdapterPosition();
                if (listener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onDayClicked(v, adapterPosition, true);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMoreClicked(v, true);
                }
            }
        });
        // The day part handles its own taps, so the item view would not see its touches: both
        // report the touch as one on the item.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener != null) {
                    // The item view is always reported, even for touches on the day part, so the
                    // page always gets the ll_day item.
                    listener.onItemTouch(holder.itemView, event.getActionMasked());
                }
                // Returning false lets the touch go on to the view's own handling, so the tap
                // listeners above still fire.
                return false;
            }
        };
        holder.itemView.setOnTouchListener(touchListener);
        holder.dayOfWeekLayout.setOnTouchListener(touchListener);
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * The views of one day; the item view itself has the id ll_day.
     */
    static class DayHolder extends RecyclerView.ViewHolder {
        final View dayOfWeekLayout;
        final TextView dayNameText;
        final TextView dateText;
        final ImageView iconImage;

        DayHolder(View itemView) {
            super(itemView);
            dayOfWeekLayout = itemView.findViewById(R.id.rl_day_of_week);
            dayNameText = (TextView) itemView.findViewById(R.id.tv_day_name);
            dateText = (TextView) itemView.findViewById(R.id.tv_day_date);
            iconImage = (ImageView) itemView.findViewById(R.id.iv_day_icon);
        }
    }
}
