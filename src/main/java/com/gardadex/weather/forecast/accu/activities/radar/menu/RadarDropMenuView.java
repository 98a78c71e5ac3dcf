package com.gardadex.weather.forecast.accu.activities.radar.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.activities.radar.RadarTypeListener;
import com.gardadex.weather.forecast.accu.models.radar.RadarType;
import com.gardadex.weather.forecast.accu.utils.radar.RadarUrlHelper;

/**
 * The radar screen's drop menu: one row per radar type (RadarUrlHelper.TYPES), titled as the
 * screen titles it. A tap on a row hands that type to the listener; closing the menu is left to
 * the listener (RadarActivity removes this view).
 */
public class RadarDropMenuView extends LinearLayout {

    private final RadarTypeListener listener;

    public RadarDropMenuView(Context context, RadarTypeListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        // The layout is attached to this view, so its children become this LinearLayout's and
        // ll_radar_types can be found below.
        LayoutInflater.from(context).inflate(R.layout.view_radar_drop_menu, this, true);
        LinearLayout list = (LinearLayout) findViewById(R.id.ll_radar_types);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The rows follow the order of RadarUrlHelper.TYPES.
        for (final String type : RadarUrlHelper.TYPES) {
            // The row is inflated against list for its layout params but not attached; addView
            // below attaches it.
            TextView row = (TextView) inflater.inflate(R.layout.item_radar_type, list, false);
            // The title is worked out once here and passed with the type, so the listener need not
            // look it up.
            final String title = RadarUrlHelper.getTitle(context, type);
            row.setText(title);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTypeClicked(type, title);
                }
            });
            list.addView(row);
        }
    }

    private void onTypeClicked(String type, String title) {
        // Without a listener a tap does nothing and the menu stays open.
        if (listener == null) {
            return;
        }
        listener.onRadarTypeSelected(new RadarType(title, type));
    }
}
