/*
 * Robolectric tests, run through TabActivity, of how PortalAndroidClient behaves in four cases: a
 * refused login retried once, login and logout that time out, a login with wifi off, and a saved
 * redirection that names another address. Each test gets a new client and server from Phone.campus
 * and stops the server afterwards.
 */
package com.seltevo.netkeeper;

import static com.seltevo.netkeeper.Phone.dialogText;
import static com.seltevo.netkeeper.Phone.start;
import static com.seltevo.netkeeper.Phone.top;
import static com.seltevo.netkeeper.Phone.type;
import static com.seltevo.netkeeper.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.seltevo.netkeeper.activitys.TabActivity;
import com.seltevo.netkeeper.fragments.BroadbandFragment;
import com.seltevo.netkeeper.fragments.LoginFragment;
import com.seltevo.netkeeper.stub.PortalStub;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The portal client's rules that the logins rest on: retry, timeouts, wifi off, the NAT check. */
@RunWith(RobolectricTestRunner.class)
public class PortalClientBranchesTest {
    private PortalStub stub;

    @Before
    public void setUp() throws Exception {
        stub = Phone.campus();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void aBusyPortalGetsOneRetry() throws Exception {
        final TabActivity activity = start();
        // One login answer carries code 1030. Reaching the online screen shows that the client
        // tried again.
        stub.fault("login", 1030, 0, 1);
        type(top(activity), "student01", "pass01");
        waitFor(() -> top(activity) instanceof BroadbandFragment);
    }

    @Test
    public void aSlowPortalTimesOutLoginWith1125AndLogoutWith1124() throws Exception {
        final TabActivity activity = start();
        stub.fault("login", 0, 3000, 1);
        type(top(activity), "student01", "pass01");
        // Moves the main looper's clock 14 s ahead while the portal holds its answer for 3 s, so
        // timeout work posted to the looper runs and code 1125 is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals("错误代码：1125", dialogText(R.id.failure_title2));
        // failure_item2 closes the dialog so the form can be used again.
        Phone.failure().findViewById(R.id.failure_item2).performClick();

        Thread.sleep(3000); // the portal answers the abandoned login at last
        type(top(activity), "student01", "pass01");
        waitFor(() -> top(activity) instanceof BroadbandFragment);
        // Now the logout answer is held back, and its timeout shows a different code, 1124.
        stub.fault("logout", 0, 3000, 1);
        top(activity).getView().findViewById(R.id.bt_breakoff).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals("错误号：1124", dialogText(R.id.failure_title2));
    }

    @Test
    public void wifiOffRefusesLoginWith1100() throws Exception {
        Phone.wifi("0.0.0.0");
        TabActivity activity = start();
        type(top(activity), "student01", "pass01");
        assertEquals("错误代码：1100", dialogText(R.id.failure_title2));
    }

    @Test
    public void aSavedRedirectionForAnotherAddressIsNotReused() throws Exception {
        final TabActivity first = start();
        type(top(first), "student01", "pass01");
        waitFor(() -> top(first) instanceof BroadbandFragment);

        Phone.newProcess();
        Phone.wifi("10.0.0.99"); // the gateway sends no redirect; the saved one names 10.0.0.23
        TabActivity second = start();
        // The gateway sends no redirect and the saved one names another address, so the start
        // check finds no session and shows the form.
        assertTrue(top(second) instanceof LoginFragment);
        type(top(second), "student01", "pass01");
        // The login then fails with 1110 instead of reusing the saved redirection.
        assertEquals("错误代码：1110", dialogText(R.id.failure_title2));
    }
}
