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
import com.gardadex.weather.forecast.accu.models.weather.DataHour;
import com.gardadex.weather.forecast.accu.utils.DateFormatter;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.gardadex.weather.forecast.accu.weather.ItemClickListener;

import java.util.ArrayList;

/**
 * The home page's hour list: one column per hour with the time at the place, the icon and the
 * temperature in the chosen unit. A tap on an hour asks for the full hour list
 * (onMoreClicked with the item, id ll_hour); a touch is reported first (onItemTouch), so the page
 * can keep the pager from taking the horizontal scroll.
 */
public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourHolder> {

    /**
     * Item widths in dp: the 12-hour format needs room for the AM/PM marker. They match the
     * minimum widths the page gives the list, so the chart points sit over the items.
     */
    private static final int ITEM_WIDTH_12H_DP = 60;
    private static final int ITEM_WIDTH_24H_DP = 50;

    private final Context context;
    private final ArrayList<DataHour> hours;
    /**
     * An int can hold any real UTC offset in ms; for example, +14 h is 50,400,000.
     */
    private final int timeOffset;
    private final boolean isFahrenheit;
    private final boolean is12Hour;
    private final ItemClickListener clickListener;
    private final ItemClickListener touchListener;

    /**
     * @param context       the page's context
     * @param hours         the hours to show, times in epoch seconds, temperatures in °F
     * @param timeOffset    the place's UTC offset in ms
     * @param isFahrenheit  whether to show °F (else °C)
     * @param is12Hour      whether to show 12-hour times
     * @param clickListener told of taps
     * @param touchListener told of touches
     */
    public HourlyAdapter(Context context, ArrayList<DataHour> hours, int timeOffset, boolean isFahrenheit,
                         boolean is12Hour, ItemClickListener clickListener, ItemClickListener touchListener) {
        this.context = context;
        // A null list is shown as empty.
        this.hours = hours != null ? hours : new ArrayList<DataHour>();
        this.timeOffset = timeOffset;
        this.isFahrenheit = isFahrenheit;
        this.is12Hour = is12Hour;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    @Override
    public HourHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_hour, parent, false);
        float density = context.getResources().getDisplayMetrics().density;
        // The params are non-null because the view was inflated against parent. The width is set
        // once per view, since is12Hour never changes for this adapter.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // For example, 60 dp at density 2.5 is 150 px.
        params.width = Math.round((is12Hour ? ITEM_WIDTH_12H_DP : ITEM_WIDTH_24H_DP) * density);
        view.setLayoutParams(params);
        return new HourHolder(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(HourHolder holder, int position) {
        DataHour hour = hours.get(position);
        // This converts seconds to ms. The formatter is given the place's offset, not the device's
        // time zone.
        String time = DateFormatter.formatTimestamp(hour.getTime() * 1000L, timeOffset, is12Hour ? "h a" : "HH:mm");
        // Dots are removed and the text is upper-cased, so a marker written "p.m." shows as "PM".
        // A null result shows as empty.
        holder.timeText.setText(time != null ? time.replaceAll("\\.", "").toUpperCase() : "");
        holder.iconImage.setImageResource(WeatherUtils.getWeatherIconResource(hour.getIcon()));
        // Temperatures arrive in °F and are converted only when showing °C.
        double temperature = hour.getTemperature();
        if (!isFahrenheit) {
            temperature = WeatherUtils.convertFahrenheitToCelsius(temperature);
        }
        // Math.round rounds halves up: 21.5 gives "22°", and -3.5 gives "-3°".
        holder.temperatureText.setText(Math.round(temperature) + "°");

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // A tap on any hour asks for the full list; no position is passed.
                    clickListener.onMoreClicked(v, true);
                }
            }
        });
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchListener != null) {
                    // v is the item view, the ll_hour the page expects.
                    touchListener.onItemTouch(v, event.getActionMasked());
                }
                // Returning false lets the touch go on to the click listener above.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    /**
     * The views of one hour; the item view itself has the id ll_hour.
     */
    static class HourHolder extends RecyclerView.ViewHolder {
        final TextView timeText;
        final ImageView iconImage;
        final TextView temperatureText;

        HourHolder(View itemView) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.tv_hour_time);
            iconImage = (ImageView) itemView.findViewById(R.id.iv_hour_icon);
            temperatureText = (TextView) itemView.findViewById(R.id.tv_hour_temperature);
        }
    }
}
