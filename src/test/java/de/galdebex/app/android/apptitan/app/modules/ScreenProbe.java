package de.galdebex.app.android.apptitan.app.modules;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import java.lang.reflect.Field;

import testsupport.AppRun;

/** Test help for module screens: taps, what they hand to other apps, the URL an image view got. */
public class ScreenProbe {

    /** The intent that the last started chooser offers. */
    public static Intent chosen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The URL the image view was given to load (Fresco cannot decode on this host). */
    public static String imageUrl(View view) throws ReflectiveOperationException {
        Field url = TitanImageView.class.getDeclaredField("imageUrl");
        url.setAccessible(true);
        return (String) url.get(view);
    }

    /** A dialer, as a phone has one. */
    public static void installDialer(Activity activity) {
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.Dial";
        dialer.isDefault = true;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
    }

    /** What a finished pull-down gesture does. */
    public static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Opens a menu tab, then taps its entry with the title. */
    public static void openFromMenu(MainActivity activity, String menu, String title) {
        AppRun.open(activity, menu);
        RecyclerView list = activity.findViewById(R.id.sub_module_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.visibleText(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).performClick();
                AppRun.settle();
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }
}
