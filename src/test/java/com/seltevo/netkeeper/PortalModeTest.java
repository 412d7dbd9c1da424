/*
 * Robolectric tests of the portal login mode, run from TabActivity against PortalStub. They cover
 * the start check, the input rules, the kept credentials, the update offer, failure dialogs with
 * help and log links, the online timer, the heart beat, logout and wifi changes. Each test starts
 * with Phone.campus, so the client is new and HTTP goes to the local server, and ends by stopping
 * it. Phone.newProcess replaces the client while the preferences and the server's session stay,
 * and several tests use this to check what a restart rebuilds from them.
 */
package com.seltevo.netkeeper;

import static com.seltevo.netkeeper.Phone.dialogText;
import static com.seltevo.netkeeper.Phone.start;
import static com.seltevo.netkeeper.Phone.top;
import static com.seltevo.netkeeper.Phone.type;
import static com.seltevo.netkeeper.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.seltevo.netkeeper.activitys.HelpActivity;
import com.seltevo.netkeeper.activitys.TabActivity;
import com.seltevo.netkeeper.fragments.BroadbandFragment;
import com.seltevo.netkeeper.fragments.LoginFragment;
import com.seltevo.netkeeper.log.LogActivity;
import com.seltevo.netkeeper.stub.PortalStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The portal mode, from TabActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PortalModeTest {
    private PortalStub stub;

    @Before
    public void setUp() throws Exception {
        stub = Phone.campus();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static TabActivity login(String user, String password) throws Exception {
        final TabActivity activity = start();
        type(top(activity), user, password);
        waitFor(() -> top(activity) instanceof BroadbandFragment);
        return activity;
    }

    /**
     * Each call takes the next started activity off Robolectric's queue, so two calls see two
     * different starts.
     */
    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static boolean offered() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a missing title into the text null, so having no dialog, or a
        // different dialog, gives false.
        return latest != null && "有新版本，是否更新".equals(String.valueOf(shadowOf(latest).getTitle()));
    }

    @Test
    public void startShowsTheFormOfflineAndTheOnlineScreenWhenThePortalHasASession() throws Exception {
        TabActivity offline = start();
        // With no session on the portal, the start check leaves the form on top.
        assertTrue(top(offline) instanceof LoginFragment);

        type(top(offline), "student01", "pass01");
        waitFor(() -> top(offline) instanceof BroadbandFragment);
        // a new process: the gateway no longer redirects, so the saved redirection is used
        Phone.newProcess();
        TabActivity online = start();
        assertTrue(top(online) instanceof BroadbandFragment);
    }

    @Test
    public void versionCheckOffersANewerVersionAndRefusesAForeignDownload() throws Exception {
        File notAnApk = File.createTempFile("update", ".apk");
        Files.write(notAnApk.toPath(), "not an apk".getBytes());
        // A file that is not a valid package is served as the update download.
        stub.setApk(notAnApk);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(); // the client's first start sets it up

        start();
        // Gives the background version check time to answer before the looper runs. With no newer
        // version set, no offer appears.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offered());
        // Sets a newer version on the server, which the next start's check offers.
        stub.setLatest("3.1.0");
        start();
        waitFor(() -> offered());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the offer downloads the file, and the test expects the download-failed toast.
        waitFor(() -> "下载新版本失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginRefusesBadInputThenLogsInAndKeepsTheCredentials() throws Exception {
        final TabActivity activity = start();
        // Empty fields, a space in the user name and a space in the password each produce their
        // own toast.
        type(top(activity), "", "");
        assertEquals("用户名、密码为空", ShadowToast.getTextOfLatestToast());
        type(top(activity), "student 01", "pass01");
        assertEquals("用户名非法", ShadowToast.getTextOfLatestToast());
        type(top(activity), "student01", "pass 01");
        assertEquals("密码非法", ShadowToast.getTextOfLatestToast());

        type(top(activity), "student01", "pass01");
        waitFor(() -> top(activity) instanceof BroadbandFragment);
        Phone.newProcess();
        TabActivity next = start();
        // After the restart the form is the first fragment, and it is filled from the credentials
        // that the successful login kept.
        LoginFragment form = (LoginFragment) next.getSupportFragmentManager().getFragments().get(0);
        assertEquals("student01", ((EditText) form.getView().findViewById(R.id.et_username)).getText().toString());
        assertEquals("pass01", ((EditText) form.getView().findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void refusedLoginShowsCodeTextHelpLogAndSavesTheLog() throws Exception {
        Config.LOGSDISPLAY_SWITCH = true;
        // LOGSAVE_SWITCH, together with the mounted external storage set next, lets the app write
        // the netkeep.log checked below.
        Config.LOGSAVE_SWITCH = true;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TabActivity activity = start();
        type(top(activity), "student01", "wrong");
        assertEquals("错误代码：120", dialogText(R.id.failure_title2));
        assertEquals("密码错误，请检查后重新输入 密码错误", dialogText(R.id.failure_title3));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "netkeep.log").exists());

        // failure_item3 opens HelpActivity with the shown code as EXTRA_HELPCODE, and
        // failure_item4 below opens LogActivity.
        Phone.failure().findViewById(R.id.failure_item3).performClick();
        Intent help = nextActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("120", help.getStringExtra("EXTRA_HELPCODE"));

        type(top(activity), "nobody", "pass01");
        assertEquals("错误代码：121", dialogText(R.id.failure_title2));
        Phone.failure().findViewById(R.id.failure_item4).performClick();
        assertEquals(LogActivity.class.getName(), nextActivity().getComponent().getClassName());
        type(top(activity), "nobody", "pass01");
        waitFor(() -> Phone.failure() != null);
        Dialog dialog = Phone.failure();
        // failure_item2 only closes the dialog.
        dialog.findViewById(R.id.failure_item2).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void onlineTimeRunsFromThePortalsSessionStart() throws Exception {
        login("student01", "pass01");
        // Lets the portal session grow about 2 s old before the restart.
        Thread.sleep(2200);
        Phone.newProcess();
        TabActivity later = start();
        TextView time = top(later).getView().findViewById(R.id.tv_time);
        String shown = time.getText().toString();
        // Accepts 2 to 9 seconds, because the time counts from the portal's session start and not
        // from this new start, which would show about zero.
        assertTrue(shown, shown.matches("00:00:0[2-9]"));
        Thread.sleep(1100);
        // The shown time keeps ticking after the first value.
        waitFor(() -> !time.getText().toString().equals(shown));
    }

    @Test
    public void heartBeatKeepsTheSessionAndAGoneSessionReturnsToTheForm() throws Exception {
        final TabActivity activity = login("student01", "pass01");
        // The login started HeartBeatService. Robolectric only records the start, so the test
        // builds the service itself from that intent.
        Intent beat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HeartBeatService.class.getName(), beat.getComponent().getClassName());
        // A short interval, so that beats happen within the sleep below.
        HeartBeatService.beatInterval = 1;
        ServiceController<HeartBeatService> service = Robolectric.buildService(HeartBeatService.class, beat)
            .create().startCommand(0, 1);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // While the portal keeps the session, the beats leave the online screen in place.
        assertTrue(top(activity) instanceof BroadbandFragment);

        stub.dropSession();
        // Once the portal drops the session, a beat sends the app back to the form.
        waitFor(() -> top(activity) instanceof LoginFragment);
        // The service is destroyed so it stops beating after the test.
        service.destroy();
    }

    @Test
    public void logoutReturnsToTheFormAndARefusalShowsItsCode() throws Exception {
        final TabActivity activity = login("student01", "pass01");
        stub.fault("logout", 1030, 0, 2); // the retry is refused too
        top(activity).getView().findViewById(R.id.bt_breakoff).performClick();
        // With both faults used, the refusal reaches the dialog with code 1030 and its text.
        assertEquals("错误号：1030", dialogText(R.id.failure_title2));
        assertEquals("服务器繁忙", dialogText(R.id.failure_title3));
        Phone.failure().findViewById(R.id.failure_item3).performClick();
        assertEquals("1030", nextActivity().getStringExtra("EXTRA_HELPCODE"));

        // The faults are now used up, so this logout succeeds.
        top(activity).getView().findViewById(R.id.bt_breakoff).performClick();
        waitFor(() -> top(activity) instanceof LoginFragment);
        // Logging out stops the heart beat service.
        assertEquals(HeartBeatService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The activity's intent is marked offline with the string false.
        assertEquals("false", activity.getIntent().getStringExtra("EXTRA_ISONLINE"));
    }

    @Test
    public void wifiOffReturnsToTheFormAndWifiBackFindsTheSession() throws Exception {
        final TabActivity activity = login("student01", "pass01");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        waitFor(() -> top(activity) instanceof LoginFragment);

        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        waitFor(() -> top(activity) instanceof BroadbandFragment);
    }
}
