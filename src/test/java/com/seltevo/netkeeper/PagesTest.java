/*
 * Robolectric tests of TabActivity's tab switching, the area list on the settings page,
 * HelpActivity's choice of page, and LogActivity. Each test builds its own activities. The log
 * test first resets logging through Phone.logToFiles, so the app writes into this test's files
 * folder.
 */
package com.seltevo.netkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.seltevo.netkeeper.activitys.HelpActivity;
import com.seltevo.netkeeper.activitys.TabActivity;
import com.seltevo.netkeeper.log.LogActivity;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pages, settings, help and log, with wifi off (no portal needed). */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Returns the drawable resource that the background was created from, so the selected and
     * plain tab icons can be told apart by id.
     */
    private static int resId(ImageView view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void tabsAndSwipesSwitchPagesWithTitleIconsAndColours() {
        TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager_parent);
        TextView title = activity.findViewById(R.id.mTab_toolbar);
        TextView wifiText = activity.findViewById(R.id.btg_Tvwifi);
        TextView setText = activity.findViewById(R.id.btg_Tvset);
        int blue = activity.getResources().getColor(R.color.colorblue);
        int hint = activity.getResources().getColor(R.color.colortexthint);

        // Clicking the settings tab moves the pager to page 1 and switches the title, both icons
        // and both label colours together.
        activity.findViewById(R.id.btg_set).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("设置", title.getText().toString());
        assertEquals(R.mipmap.btsetclick, resId(activity.findViewById(R.id.btg_Iset)));
        assertEquals(R.mipmap.btwifi, resId(activity.findViewById(R.id.btg_Iwifi)));
        assertEquals(blue, setText.getCurrentTextColor());
        assertEquals(hint, wifiText.getCurrentTextColor());

        // Setting the page directly, as a finished swipe does, must update the title, icons and
        // colours by the same rules as a tab click.
        pager.setCurrentItem(0, true); // where a swipe ends
        assertEquals("无线登录", title.getText().toString());
        assertEquals(R.mipmap.btwificlick, resId(activity.findViewById(R.id.btg_Iwifi)));
        assertEquals(blue, wifiText.getCurrentTextColor());
        assertEquals(hint, setText.getCurrentTextColor());
    }

    @Test
    public void settingsPageSavesTheChosenArea() {
        TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        activity.findViewById(R.id.btg_set).performClick();
        // Runs pending main-looper work so the area list is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView areas = activity.findViewById(R.id.lv_area);
        assertEquals(3, areas.getCount());
        // Each row shows the area's parts joined by spaces. Position 1 has four parts.
        assertEquals("广东 广州 南方学院 北校区", areas.getItemAtPosition(1));

        shadowOf(areas).performItemClick(1);
        // The choice is saved as soon as it is clicked, with the same parts joined by colons.
        assertEquals("广东:广州:南方学院:北校区", activity.getSharedPreferences("AREACODE", Context.MODE_PRIVATE)
            .getString("areaCode", null));
        shadowOf(areas).performItemClick(2);
        // A three-part area saves a three-part code, which replaces the earlier four-part one.
        assertEquals("湖北:武汉:江城大学", activity.getSharedPreferences("AREACODE", Context.MODE_PRIVATE)
            .getString("areaCode", null));
    }

    @Test
    public void helpShowsTheCodesPageOrTheGeneralOne() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
            new Intent().putExtra("EXTRA_HELPCODE", "120")).setup().get();
        WebView page = help.findViewById(R.id.mFh_webview);
        assertEquals("file:///android_asset/helps/120.html", shadowOf(page).getLastLoadedUrl());

        help = Robolectric.buildActivity(HelpActivity.class,
            new Intent().putExtra("EXTRA_HELPCODE", "1100")).setup().get();
        page = help.findViewById(R.id.mFh_webview);
        assertEquals("file:///android_asset/helps/help.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void logActivityShowsWhatTheAppLogged() throws Exception {
        Phone.logToFiles();

        // The activity is built only so that its onCreate writes the log line checked below.
        Robolectric.buildActivity(TabActivity.class).setup();
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        String shown = ((TextView) log.findViewById(R.id.tv_log)).getText().toString();
        assertTrue(shown, shown.contains("onCreate, fragmentJump is false"));
        // The log file is in the app's files folder, where logToFiles pointed the logging.
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("netkeeper.log").exists());
    }
}
