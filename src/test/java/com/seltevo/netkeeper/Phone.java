package com.seltevo.netkeeper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.android.AndroidContextUtil;

import com.seltevo.netkeeper.activitys.TabActivity;
import com.seltevo.netkeeper.fragments.SetFragment;
import com.seltevo.netkeeper.stub.PortalStub;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.slf4j.LoggerFactory;

/** Test helper: the phone on the campus wifi, the stand-in server as its proxy, waiting on the app. */
final class Phone {
    static final String IP = "10.0.0.23";

    private Phone() {
    }

    /** Starts the stand-in server and makes it this JVM's HTTP proxy; gives a fresh portal client. */
    static PortalStub campus() throws Exception {
        Config.vpn_pppoe_flag = true;
        Config.QRCODE_SWITCH = false;
        Config.LOGSDISPLAY_SWITCH = false;
        Config.LOGSAVE_SWITCH = false;
        logToFiles();
        PortalStub stub = PortalStub.start(0, IP, null);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        wifi(IP);
        newProcess();
        return stub;
    }

    /** The phone's wifi connection with this address. */
    static void wifi(String ip) throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setMacAddress("02:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** What a new process would have: a new PortalAndroidClient singleton (preferences stay). */
    static void newProcess() throws Exception {
        Field instance = PortalAndroidClient.class.getDeclaredField("androidClient");
        instance.setAccessible(true);
        instance.set(null, new PortalAndroidClient());
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The fragment added last on the wifi page: the screen on top. */
    static Fragment top(TabActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; ; i--) {
            if (!(fragments.get(i) instanceof SetFragment)) {
                return fragments.get(i);
            }
        }
    }

    /** Starts TabActivity and waits for its online check. */
    static TabActivity start() throws Exception {
        final TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        waitFor(() -> activity.progressDialog == null || !activity.progressDialog.isShowing());
        return activity;
    }

    /** The failure dialog shown last, or null. */
    static Dialog failure() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(R.id.failure_title2) != null) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** Waits for the failure dialog and gives the text of one of its views. */
    static String dialogText(int id) throws Exception {
        waitFor(() -> failure() != null);
        return ((TextView) failure().findViewById(id)).getText().toString();
    }

    /** Points the app's logging at this test's files folder, as at an app start. */
    static void logToFiles() throws Exception {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        lc.reset();
        new AndroidContextUtil().setupProperties(lc);
        new ContextInitializer(lc).autoConfig();
    }

    static void type(Fragment form, String username, String password) {
        ((EditText) form.getView().findViewById(R.id.et_username)).setText(username);
        ((EditText) form.getView().findViewById(R.id.et_password)).setText(password);
        form.getView().findViewById(R.id.bt_login).performClick();
    }
}
