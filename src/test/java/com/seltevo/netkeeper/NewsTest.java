/*
 * Robolectric tests of the news feature. A login through PortalStub lets the online screen's news
 * check save the newest item id and enable the inform entry, and NewsActivity then lists the
 * items. One test opens an item and goes back, then stops the server and checks that the list is
 * rebuilt from the kept copy with opened items recoloured. Another checks the toasts for a missing
 * area and for an unknown area.
 */
package com.seltevo.netkeeper;

import static com.seltevo.netkeeper.Phone.start;
import static com.seltevo.netkeeper.Phone.top;
import static com.seltevo.netkeeper.Phone.type;
import static com.seltevo.netkeeper.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seltevo.netkeeper.activitys.NewsActivity;
import com.seltevo.netkeeper.activitys.NewsContentActivity;
import com.seltevo.netkeeper.activitys.TabActivity;
import com.seltevo.netkeeper.fragments.BroadbandFragment;
import com.seltevo.netkeeper.stub.PortalStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The news check of the online screen, and the news list. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PortalStub stub;

    @Before
    public void setUp() throws Exception {
        // Runs before any activity is built, since the app reads the Config switches, the HTTP
        // proxy and the wifi address that Phone.campus sets when it starts.
        stub = Phone.campus();
        // Area codes are parts joined by colons. NewsActivity in the last test takes its area from
        // the intent extra instead, so this preference does not stop the missing-area toast there.
        app.getSharedPreferences("AREACODE", Context.MODE_PRIVATE).edit()
            .putString("areaCode", "广东:广州:南方学院").commit();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** Logs in and waits for the news check to light the inform entry. */
    private TabActivity onlineWithNews() throws Exception {
        final TabActivity activity = start();
        type(top(activity), "student01", "pass01");
        waitFor(() -> top(activity) instanceof BroadbandFragment);
        // The test waits on the enabled state, not a fixed sleep, because the news check answers
        // asynchronously after the login.
        waitFor(() -> activity.findViewById(R.id.mTab_Llinform).isEnabled());
        return activity;
    }

    private static int titleColour(NewsActivity news, int position) {
        ListView list = news.findViewById(R.id.lv_inform);
        // Builds a new row from the adapter, so the colour shows the adapter's current read state
        // rather than that of a recycled view.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_itemtitle)).getCurrentTextColor();
    }

    @Test
    public void newsCheckKeepsTheNewestIdAndShowsTheInformEntry() throws Exception {
        TabActivity activity = onlineWithNews();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mTab_Ivinform).getVisibility());
        // The stored value 3 matches the three items the news list shows in the next test.
        assertEquals(3, app.getSharedPreferences("NewsId", 0).getInt("id", 0));
    }

    @Test
    public void newsListMarksReadItemsAndKeepsTheNewsForAnHour() throws Exception {
        TabActivity activity = onlineWithNews();
        activity.findViewById(R.id.mTab_Llinform).performClick();
        // The intent is kept so that the third NewsActivity below can be opened with the same
        // intent the inform entry started.
        Intent open = shadowOf(app).getNextStartedActivity();
        final NewsActivity news = Robolectric.buildActivity(NewsActivity.class, open).setup().get();
        waitFor(() -> ((ListView) news.findViewById(R.id.lv_inform)).getAdapter() != null);
        ListView list = news.findViewById(R.id.lv_inform);
        assertEquals(3, list.getCount());
        int blue = app.getResources().getColor(R.color.colorblue);
        int hint = app.getResources().getColor(R.color.colortexthint);
        assertEquals(blue, titleColour(news, 0));

        shadowOf(list).performItemClick(0);
        // Opening an item finishes the list and starts NewsContentActivity, whose intent is the
        // next one started.
        assertTrue(news.isFinishing());
        NewsContentActivity content = Robolectric.buildActivity(NewsContentActivity.class,
            shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(((NewsActivity.News) list.getItemAtPosition(0)).getTitle(),
            ((TextView) content.findViewById(R.id.tv_newsTitle)).getText().toString());

        stub.stop(); // the list comes back from what was kept
        // The back button starts a new NewsActivity instead of returning to the finished one.
        content.findViewById(R.id.mNc_Llback).performClick();
        NewsActivity again = Robolectric.buildActivity(NewsActivity.class,
            shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(3, ((ListView) again.findViewById(R.id.lv_inform)).getCount());
        // Row 0 was opened, so it now draws in the hint colour. Row 1 was not opened and stays
        // blue.
        assertEquals(hint, titleColour(again, 0));
        assertEquals(blue, titleColour(again, 1));
        NewsActivity third = Robolectric.buildActivity(NewsActivity.class, open).setup().get();
        // The server is still stopped, yet the list fills from the kept news, within the hour
        // named by the test.
        waitFor(() -> ((ListView) third.findViewById(R.id.lv_inform)).getAdapter() != null);
        assertEquals(3, ((ListView) third.findViewById(R.id.lv_inform)).getCount());
    }

    @Test
    public void newsWithoutAnAreaOrForAnUnknownAreaToastsWhy() throws Exception {
        // With no areaCode extra the toast appears at once, during setup.
        Robolectric.buildActivity(NewsActivity.class, new Intent()).setup();
        assertEquals("未设置校区信息", ShadowToast.getTextOfLatestToast());

        Robolectric.buildActivity(NewsActivity.class, new Intent().putExtra("areaCode", "火星:一号:基地")).setup();
        // The test waits here because this toast only follows the server's answer for the unknown
        // area.
        waitFor(() -> "1:未知的校区".equals(ShadowToast.getTextOfLatestToast()));
    }
}
