package com.seltevo.netkeeper;

import static com.seltevo.netkeeper.Phone.dialogText;
import static com.seltevo.netkeeper.Phone.top;
import static com.seltevo.netkeeper.Phone.type;
import static com.seltevo.netkeeper.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.security.KeyChain;
import android.view.View;
import android.widget.TextView;

import com.seltevo.netkeeper.activitys.TabActivity;
import com.seltevo.netkeeper.fragments.BroadbandFragment;
import com.seltevo.netkeeper.fragments.LoginFragment;

import java.security.cert.CertificateFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

/** The VPN mode, from TabActivity, with the strongSwan stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VpnModeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<TabActivity> controller;

    @Before
    public void setUp() throws Exception {
        Config.vpn_pppoe_flag = false;
        VpnStateService.setState(VpnStateService.State.DISABLED);
        VpnStateService.setError(VpnStateService.ErrorState.NO_ERROR);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts TabActivity, doing the host's part: binding VpnStateService. */
    private TabActivity start() throws Exception {
        VpnStateService service = Robolectric.buildService(VpnStateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, VpnStateService.class), service.onBind(null));
        controller = Robolectric.buildActivity(TabActivity.class).setup();
        final TabActivity activity = controller.get();
        waitFor(() -> activity.mService != null && activity.getSupportFragmentManager().getFragments().size() > 0);
        return activity;
    }

    /** The host's part: the user allows the VPN, and the CharonVpnService the app started runs. */
    private Intent runCharon(TabActivity activity) {
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(CharonVpnService.class.getName()));
        Robolectric.buildService(CharonVpnService.class, started).create().startCommand(0, 1);
        return started;
    }

    @Test
    public void aVpnAlreadyUpShowsTheOnlineScreen() throws Exception {
        VpnStateService.setState(VpnStateService.State.CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        final TabActivity activity = start();
        waitFor(() -> top(activity) instanceof BroadbandFragment);

        TextView time = top(activity).getView().findViewById(R.id.tv_time);
        controller.recreate(); // the phone is turned
        String shown = time.getText().toString();
        waitFor(() -> top(controller.get()) instanceof BroadbandFragment);
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, time.getText().toString()); // the closed screen's clock is stopped
    }

    @Test
    public void vpnLoginUsesTheAreasGatewayAndShowsTheOnlineScreen() throws Exception {
        app.getSharedPreferences("AREACODE", Context.MODE_PRIVATE).edit()
            .putString("areaCode", "广东:广州:南方学院:北校区").commit();
        final TabActivity activity = start();
        type(top(activity), "student01", "pass01");
        Intent charon = runCharon(activity);
        waitFor(() -> top(activity) instanceof BroadbandFragment);

        VpnProfileDataSource profiles = new VpnProfileDataSource(app).open();
        assertEquals("vpn-nf-north.campus.example", profiles.getVpnProfile(charon.getLongExtra("_id", -1)).getGateway());
        profiles.close();
        assertTrue(activity.getVpnstarttime() > 0);
    }

    @Test
    public void vpnErrorsShowTheirTextsAndAMissingCaInstallsTheCertificate() throws Exception {
        app.getSharedPreferences("AREACODE", Context.MODE_PRIVATE).edit()
            .putString("areaCode", "广东:深圳:无此学校").commit();
        final TabActivity activity = start();
        type(top(activity), "student01", "pass01");
        runCharon(activity); // no gateway for that area
        assertEquals("错误代码：103", dialogText(R.id.failure_title2));
        assertEquals("未找到匹配的地址，参数解析异常 ", dialogText(R.id.failure_title3));
        Phone.failure().findViewById(R.id.failure_item2).performClick();
        waitFor(() -> VpnStateService.getState() == VpnStateService.State.DISABLED);

        type(top(activity), "student01", "pass01");
        VpnStateService.setState(VpnStateService.State.CONNECTING);
        VpnStateService.setError(VpnStateService.ErrorState.CA_CERTIFICATE_UNAVAILABLE);
        assertEquals("安装", dialogText(R.id.help));
        assertEquals(View.INVISIBLE, Phone.failure().findViewById(R.id.failure_title2).getVisibility());
        Phone.failure().findViewById(R.id.failure_item3).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        byte[] asset = CertificateFactory.getInstance("X.509")
            .generateCertificate(app.getAssets().open("www/strongswanCert.der")).getEncoded();
        assertArrayEquals(asset, install.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));
    }

    @Test
    public void vpnLogoutReturnsToTheFormAndClearsTheStartTime() throws Exception {
        VpnStateService.setState(VpnStateService.State.CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        final TabActivity activity = start();
        waitFor(() -> top(activity) instanceof BroadbandFragment);
        assertTrue(activity.getVpnstarttime() > 0);

        top(activity).getView().findViewById(R.id.bt_breakoff).performClick();
        waitFor(() -> top(activity) instanceof LoginFragment);
        assertEquals(VpnStateService.State.DISABLED, VpnStateService.getState());
        assertEquals(0, activity.getVpnstarttime());
    }
}
