package com.gardadex.weather.forecast.accu.widgets;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.AppTestBase;
import com.gardadex.weather.forecast.accu.database.Preference;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.location.Geometry;
import com.gardadex.weather.forecast.accu.models.location.Location;
import com.gardadex.weather.forecast.accu.service.WidgetTransService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ScratchWidgetTest.RecordingJobs.class)
public class ScratchWidgetTest extends AppTestBase {

    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Object[]> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(new Object[]{job.getService(), item.getIntent()});
            return super.enqueue(job, item);
        }
    }

    static void dump(View v, String indent) {
        if (v instanceof TextView) System.out.println(indent + v.getClass().getSimpleName() + " " + v.getId() + " '" + ((TextView) v).getText() + "' vis=" + v.getVisibility());
        else System.out.println(indent + v.getClass().getSimpleName() + " " + v.getId() + " vis=" + v.getVisibility());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test
    public void scratch() throws Exception {
        ArrayList<Address> list = new ArrayList<>();
        Address a = new Address(); a.setFormatted_address("Paris, France"); a.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Address b = new Address(); b.setFormatted_address("Tokyo, Japan"); b.setGeometry(new Geometry(new Location(35.6762, 139.6503)));
        list.add(a); list.add(b);
        Preference.saveAddressList(app, list);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager sm = shadowOf(manager);
        int[] ids = sm.createWidgets(WidgetProviderTrans.class, R.layout.view_widget_trans, 1);
        System.out.println("IDS " + ids[0] + " byComponent " + java.util.Arrays.toString(manager.getAppWidgetIds(new ComponentName(app, WidgetProviderTrans.class))));
        waitFor("x", () -> true);
        Thread.sleep(500);
        waitFor("x", () -> true);
        dump(sm.getViewFor(ids[0]), "");
        System.out.println("WORK " + RecordingJobs.work.size());
        for (Object[] w : RecordingJobs.work) System.out.println("WORK " + w[0] + " " + ((Intent) w[1]).getExtras());
        Intent work = (Intent) RecordingJobs.work.get(0)[1];
        WidgetTransService service = Robolectric.buildService(WidgetTransService.class).create().get();
        Method m = WidgetTransService.class.getDeclaredMethod("onHandleWork", Intent.class);
        m.setAccessible(true);
        m.invoke(service, work);
        for (int i = 0; i < 100; i++) { waitFor("x", () -> true); Thread.sleep(30); }
        dump(sm.getViewFor(ids[0]), "");
    }
}
