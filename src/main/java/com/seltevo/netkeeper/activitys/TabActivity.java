/*
 * Hosts the app's two-page tab screen (a login or broadband page and a settings page) and drives
 * its portal-client and optional VPN state. In VPN mode (Config.vpn_pppoe_flag false) the layout
 * is built only after VpnStateService binds, and the VPN state seeds the online flag. Otherwise
 * the layout is built at once, a Wi-Fi receiver is registered, and PortalAndroidClient is set up
 * with saved credentials and callbacks. Client results reach the main thread through myHandler,
 * which swaps the login and broadband fragments and runs the update download. The EXTRA_ISONLINE
 * string on the activity's own intent is the online flag shared by all of these steps.
 */
package com.seltevo.netkeeper.activitys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.WebRedirection;

import com.seltevo.netkeeper.Config;
import com.seltevo.netkeeper.PortalAndroidClient;
import com.seltevo.netkeeper.R;
import com.seltevo.netkeeper.WifiMonitor;
import com.seltevo.netkeeper.fragments.BroadbandFragment;
import com.seltevo.netkeeper.fragments.LoginFragment;
import com.seltevo.netkeeper.fragments.SetFragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.strongswan.android.logic.VpnStateService;

public class TabActivity extends FragmentActivity {
    private final Logger logger = LoggerFactory.getLogger(TabActivity.class);
    private LinearLayout mTab_Llinform;
    private ImageView mTab_Ivinform;
    private TextView mTab_toolbar;
    private WebView mWebView;

    private ImageView btg_Iwifi;
    private TextView btg_Tvwifi;
    private ImageView btg_Iset;
    private TextView btg_Tvset;
    private ViewPager pager_parent;
    private MyViewPagerAdapter myViewPagerAdapter;
    private LinearLayout ll_wifi;
    private LinearLayout ll_set;
    public static SharedPreferences preferences;

    public static final String EXTRA_ISONLINE = "EXTRA_ISONLINE";

    /**
     * Process-wide receiver instance, registered in onCreate and unregistered in onDestroy only in
     * the non-VPN branch.
     */
    WifiMonitor wifiReceiver = WifiMonitor.getInstance();
    /**
     * Set true just before a fragment swap in myHandler and reset after it commits, so it stays
     * true only when a swap threw; onResume then retries the swap.
     */
    boolean fragmentJump = false;
    public ProgressDialog progressDialog = null;
    private final String path = "http://203.0.113.29/down/strongswanCert.der";
    public int count = 0;
    /**
     * Shared portal client; onCreate sets its callbacks, IP, MAC and credentials before the first
     * isOnline call so results reach myHandler.
     */
    PortalAndroidClient client = PortalAndroidClient.getInstance();

    /**
     * VPN
     */
    public VpnStateService mService;
    /**
     * Binding callbacks for VpnStateService, used only when Config.vpn_pppoe_flag is false.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.error("onServiceDisconnected");
            // Cleared so onDestroy skips unbindService once the connection is lost.
            mService = null;
        }

        // Records whether the VPN is connected as "true" or "false" in EXTRA_ISONLINE before
        // init(), so the page listener sees the flag once the layout exists.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logger.error("onServiceConnected");
            mService = ((VpnStateService.LocalBinder) service).getService();
            if (mService.getState() == VpnStateService.State.CONNECTED) {
                logger.error("mService.getState() == VpnStateService.State.CONNECTED");
                getIntent().putExtra(EXTRA_ISONLINE, "true");
            } else {
                logger.error("mService.getState() is " + mService.getState());
                getIntent().putExtra(EXTRA_ISONLINE, "false");
            }
            init();
        }
    };

    /**
     * Picks one of two start-up paths by Config.vpn_pppoe_flag. A false flag only binds the VPN
     * service, and init() runs later in onServiceConnected. A true flag builds the pages,
     * registers the Wi-Fi receiver and configures the portal client.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.error("onCreate, fragmentJump is " + fragmentJump);
        // In VPN mode the pages are made once the service is bound (init), so none is restored here.
        super.onCreate(Config.vpn_pppoe_flag ? savedInstanceState : null);
        // Cleared on each creation, so a pending swap from an earlier instance is not retried.
        fragmentJump = false;
        if (!Config.vpn_pppoe_flag) {
            // VPN
            bindService(new Intent(this, VpnStateService.class),
                mServiceConnection, Service.BIND_AUTO_CREATE);
        } else {
            init();

            // A failed registration is only logged, so the screen still opens without Wi-Fi
            // broadcasts.
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                this.registerReceiver(wifiReceiver, filter);
                logger.error("registerReceiver wifiReceiver ok");
            } catch (Exception e) {
                logger.error("registerReceiver wifiReceiver failed--" + e.toString());
            }

            // Both callbacks are set before checkVersionUpdate and isOnline, so results from those
            // calls can reach saveCallBack and myHandler.
            client.setSaveCallBack(saveCallBack);
            client.setStateCallBack(callback);
            client.checkVersionUpdate(callback);
            // IP, MAC and stored credentials go to the client before isOnline, which runs next;
            // empty values are passed when Wi-Fi info or preferences fail.
            client.setIp(this.getLocalIpAddress());
            client.setMac(this.getWifiMacAddress());
            client.setcredentials(this.getUsername(), this.getPasswared());

            // The dialog is shown only when isOnline returns true; myHandler cancels it on
            // IS_ONLINE_END.
            if (client.isOnline(10, callback)) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle("加载中");
                progressDialog.setMessage("正在连接服务器，请稍后...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }
    }

    /**
     * Non-VPN mode only: retries a fragment swap that myHandler started but did not finish,
     * choosing the direction by the current EXTRA_ISONLINE value. A missing or "false" value puts
     * LoginFragment back into fg_broadband, and "true" puts BroadbandFragment into the QR or plain
     * login container.
     */
    @Override
    protected void onResume() {
        String extra_isonline = this.getIntent().getStringExtra(TabActivity.EXTRA_ISONLINE);

        super.onResume();
        if (Config.vpn_pppoe_flag) {
            logger.error("onResume, fragmentJump is " + fragmentJump + " extra_isonline is"
                + extra_isonline);

            if (fragmentJump) {
                if (extra_isonline == null || extra_isonline.equals("false")) {
                    try {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.fg_broadband, LoginFragment.newInstance(null, null));
                        // commitAllowingStateLoss lets the swap go through even if the state was
                        // already saved.
                        ft.commitAllowingStateLoss();
                        logger.error("onResume jump from baoard to  login ok");
                        fragmentJump = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (extra_isonline != null && extra_isonline.equals("true")) {
                    logger.error("onResume jump from login to baoard");
                    try {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();

                        if (Config.QRCODE_SWITCH) {
                            ft.replace(R.id.fg_login_qr, BroadbandFragment.newInstance(null, null),
                                null);
                        } else {
                            ft.replace(R.id.fg_login, BroadbandFragment.newInstance(null, null),
                                null);
                        }
                        // Unlike the other swaps, this uses plain commit(); an
                        // IllegalStateException is caught below and leaves fragmentJump true.
                        ft.commit();
                        logger.error("onResume jump from login to baoard ok");
                        fragmentJump = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Undoes whichever set-up onCreate chose: unbinds the VPN service only while mService is set,
     * or unregisters the Wi-Fi receiver and logs a failure if it was never registered.
     */
    @Override
    public void onDestroy() {
        logger.error("onDestroy");
        super.onDestroy();
        if (!Config.vpn_pppoe_flag) {
            if (mService != null) {
                unbindService(mServiceConnection);
            }
        } else {
            try {
                this.unregisterReceiver(wifiReceiver);
                logger.error("unregisterReceiver wifiReceiver ok");
            } catch (Exception e) {
                logger.error("unregisterReceiver wifiReceiver failed--" + e.toString());
            }
        }
    }

    /**
     * Order matters: the layout must be set before initViews looks up pager_parent, and the
     * adapter and listeners need those views.
     */
    private void init() {
        setContentView(R.layout.activity_tab);
        initViews();
        myViewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager());
        pager_parent.setAdapter(myViewPagerAdapter);
        addOnClick();
    }

    private void initViews() {
        mTab_toolbar = (TextView) findViewById(R.id.mTab_toolbar);
        mTab_Llinform = (LinearLayout) findViewById(R.id.mTab_Llinform);
        mTab_Ivinform = (ImageView) findViewById(R.id.mTab_Ivinform);
        mWebView = (WebView) findViewById(R.id.CA);
        btg_Iwifi = (ImageView) findViewById(R.id.btg_Iwifi);
        btg_Tvwifi = (TextView) findViewById(R.id.btg_Tvwifi);
        btg_Iset = (ImageView) findViewById(R.id.btg_Iset);
        btg_Tvset = (TextView) findViewById(R.id.btg_Tvset);
        pager_parent = (ViewPager) findViewById(R.id.pager_parent);
        ll_wifi = (LinearLayout) findViewById(R.id.btg_wifi);
        ll_set = (LinearLayout) findViewById(R.id.btg_set);
    }

    /**
     * The tab buttons move the pager only when it is not already on their page; the page listener
     * then updates the toolbar, icons and colours for the page chosen.
     */
    private void addOnClick() {
        ll_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager_parent.getCurrentItem() != 0) {
                    pager_parent.setCurrentItem(0, true);
                    logger.error("pager 0");
                }
            }
        });

        ll_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager_parent.getCurrentItem() != 1) {
                    pager_parent.setCurrentItem(1, true);
                    logger.error("pager 1");
                }
            }
        });

        pager_parent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        logger.error("pager 0");
                        if (TabActivity.this.getIntent().getStringExtra(EXTRA_ISONLINE) != null
                            && TabActivity.this.getIntent().getStringExtra(EXTRA_ISONLINE).equals(
                            "true")) {
                            mTab_Ivinform.setVisibility(View.VISIBLE);
                        } else {
                            mTab_Llinform.setEnabled(false);
                        }

                        mTab_toolbar.setText(R.string.wifi);
                        btg_Iwifi.setBackgroundResource(R.mipmap.btwificlick);
                        btg_Iset.setBackgroundResource(R.mipmap.btset);
                        btg_Tvwifi.setTextColor(getResources().getColor(R.color.colorblue));
                        btg_Tvset.setTextColor(getResources().getColor(R.color.colortexthint));
                        break;
                    case 1:
                        logger.error("pager 1");
                        mTab_Llinform.setEnabled(false);
                        mTab_Ivinform.setVisibility(View.GONE);
                        mTab_toolbar.setText(R.string.set);
                        btg_Iwifi.setBackgroundResource(R.mipmap.btwifi);
                        btg_Iset.setBackgroundResource(R.mipmap.btsetclick);
                        btg_Tvwifi.setTextColor(getResources().getColor(R.color.colortexthint));
                        btg_Tvset.setTextColor(getResources().getColor(R.color.colorblue));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Feeds the pager exactly two pages: position 0 is a new LoginFragment and position 1 is a new
     * SetFragment.
     */
    public class MyViewPagerAdapter extends FragmentPagerAdapter {
        private FragmentManager fm;

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fm = fm;
        }

        //获取索引指定的Fragment对象
        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null; getCount keeps the pager within that
            // range. Building page 1 also disables the inform layout.
            Fragment fragment = null;
            logger.error("getItem_________" + position);
            switch (position) {
                case 0:
                    fragment = LoginFragment.newInstance(null, null);
                    break;
                case 1:
                    mTab_Llinform.setEnabled(false);
                    fragment = SetFragment.newInstance(null, null);
                    break;
            }
            return fragment;
        }

        //获取分页的数量
        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * On ACTION_UP, hides the soft keyboard when the focused view is an EditText and the touch
     * fell outside it, then dispatches normally. Other actions go to the window first and fall
     * back to onTouchEvent when it does not consume them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = true;
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService
                    (Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            result = super.dispatchTouchEvent(ev);
        } else {
            if (getWindow().superDispatchTouchEvent(ev)) {
                result = true;
            } else {
                result = onTouchEvent(ev);
            }
        }
        return result;
    }

    /**
     * Returns true only for a focused EditText touched outside its on-screen box. Bounds are
     * strict, so a touch exactly on an edge counts as outside. Example: a field at left 10, width
     * 100 gives right 110, and x = 110 returns true. Null or non-EditText views return false.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public String getLocalIpAddress() {
        String ip = "";
        try {
            WifiManager wifiManager = (WifiManager) this
                .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            // 格式化IP address
            ip = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
                + ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);
        } catch (Exception e) {

        }
        return ip;
    }

    /**
     * Returns the Wi-Fi MAC with colons turned into hyphens, e.g. "aa:bb:cc:dd:ee:ff" becomes
     * "aa-bb-cc-dd-ee-ff". A null MAC throws inside the try, so the result is "".
     */
    public String getWifiMacAddress() {
        String ret = "";
        try {
            WifiManager wifiMan = (WifiManager) this.getSystemService(WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();

            if (wifiInf != null) {
                String macAdd = wifiInf.getMacAddress();
                ret = macAdd.replaceAll(":", "-");
            }
        } catch (Exception e) {

        }
        return ret;

    }

    /**
     * Writes both values to the private "Credentials" file with commit(), which blocks until
     * written; getUsername and getPasswared read the same keys.
     */
    public void saveCredentials(String username, String passward) {
        try {
            SharedPreferences sharedCheckState = this.getSharedPreferences(
                "Credentials", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedCheckState.edit();
            edit.putString("Credentials_username", username);
            edit.putString("Credentials_passward", passward);
            edit.commit();
            logger.error("saveCredentials ok__" + username);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("saveCredentials failed," + e.toString());
        }
    }

    /**
     * Stores the time under "Vpn_starttime" in "VPN_INFO"; getVpnstarttime reads it back and
     * returns 0 when none was saved.
     */
    public void saveVpnstarttime(long startTimeMillis) {
        try {
            SharedPreferences sharedCheckState = this.getSharedPreferences(
                "VPN_INFO", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedCheckState.edit();
            edit.putLong("Vpn_starttime", startTimeMillis);
            edit.commit();
            logger.error("saveVpnstarttime ok__" + startTimeMillis);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("saveVpnstarttime failed," + e.toString());
        }
    }

    public long getVpnstarttime() {
        long startTimeMillis = 0; //登录时间

        try {
            SharedPreferences sharedCheckState = this.getSharedPreferences("VPN_INFO",
                Context.MODE_PRIVATE);
            startTimeMillis = sharedCheckState.getLong("Vpn_starttime", 0);

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getVpnstarttime failed," + e.toString());
        }
        logger.error("getVpnstarttime ok__" + startTimeMillis);
        return startTimeMillis;
    }

    /**
     * Returns "" when no name was saved, and null only if reading the preferences throws.
     */
    public String getUsername() {
        try {
            SharedPreferences sharedCheckState = this.getSharedPreferences(
                "Credentials", Context.MODE_PRIVATE);
            if (sharedCheckState != null) {
                return sharedCheckState.getString("Credentials_username", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getUsername failed," + e.toString());
        }
        return null;
    }

    /**
     * Same pattern as getUsername for the password key: "" when unset, null on an exception.
     */
    public String getPasswared() {
        try {
            SharedPreferences sharedCheckState = this.getSharedPreferences(
                "Credentials", Context.MODE_PRIVATE);
            if (sharedCheckState != null) {
                return sharedCheckState.getString("Credentials_passward", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getPasswared failed," + e.toString());
        }
        return null;
    }

    /**
     * May be called off the main thread, so it packs the result's enum ordinal into Message.what
     * and errcode and description into the Bundle, then hands them to myHandler. The description
     * is carried but never read by the handler.
     */
    public PortalAndroidClient.ResultCallBack callback = new PortalAndroidClient.ResultCallBack() {
        public void call(PortalAndroidClient.LoginResult result, int errcode, String description) {

            Message m = new Message();
            m.what = result.ordinal();
            Bundle b = new Bundle();
            b.putInt("errcode", errcode);
            b.putString("description", description);
            m.setData(b);
            myHandler.sendMessage(m);


        }
    };

    /**
     * Keeps the client's state in private preferences, so it outlives the process.
     */
    public PortalAndroidClient.SaveCallBack saveCallBack = new PortalAndroidClient.SaveCallBack() {
        // Writes the context string, or null, under "contextData" in the "ContextData" file;
        // getContext returns null when nothing is stored.
        public void setContext(String context_data) {
            logger.error("setContext__" + context_data);

            SharedPreferences sharedCheckState = getSharedPreferences(
                "ContextData", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedCheckState.edit();

            if (context_data != null) {
                edit.putString("contextData", context_data);
                edit.commit();
            } else {
                edit.putString("contextData", null);
                edit.commit();
            }
        }

        public String getContext() {
            SharedPreferences sharedCheckState = getSharedPreferences(
                "ContextData", Context.MODE_PRIVATE);
            String context_data = sharedCheckState.getString("contextData", null);
            logger.error("getContext__" + context_data);
            return context_data;
        }

        // A null redirection resets every saved field, with the port set to 0. A redirection
        // without a Scheme is logged and leaves the saved values unchanged. Otherwise the URL and
        // all six Scheme fields are written in one commit.
        public void saveRedirection(WebRedirection redirect) {

            if (redirect == null) {
                SharedPreferences sharedCheckState = getSharedPreferences(
                    "Redirection", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedCheckState.edit();
                edit.putString("Redirect_uri", null);
                edit.putString("Scheme_type", null);
                edit.putString("Scheme_host", null);
                edit.putString("Scheme_ip", null);
                edit.putInt("Scheme_port", 0);
                edit.putString("Scheme_version", null);
                edit.putString("Scheme_uri", null);
                edit.commit();
                logger.error("saveRedirection to null");
            } else {
                if (redirect.getScheme() == null) {
                    logger.error("saveRedirection failed,para is null");
                } else {
                    try {
                        SharedPreferences sharedCheckState = getSharedPreferences(
                            "Redirection", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sharedCheckState.edit();
                        edit.putString("Redirect_uri", redirect.getWebRedirectUrl());
                        Scheme scheme = redirect.getScheme();
                        edit.putString("Scheme_type", scheme.getScheme());
                        edit.putString("Scheme_host", scheme.getHost());
                        edit.putString("Scheme_ip", scheme.getServer());
                        edit.putInt("Scheme_port", scheme.getPort());
                        edit.putString("Scheme_version", scheme.getVersion());
                        edit.putString("Scheme_uri", scheme.getUri());
                        edit.commit();
                        logger.error("saveRedirection to " + redirect.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("saveRedirection failed," + e.toString());
                    }
                }
            }
        }

        // Always builds a WebRedirection from whatever is saved. With nothing saved, its strings
        // are null and its port 0. Null is returned only when reading or building throws.
        public WebRedirection getRedirection() {
            WebRedirection redirect = null;

            try {
                SharedPreferences sharedCheckState = getSharedPreferences(
                    "Redirection", Context.MODE_PRIVATE);
                String redirecturl = sharedCheckState.getString(
                    "Redirect_uri", null);
                Scheme scheme = new Scheme();
                scheme.setScheme(sharedCheckState.getString("Scheme_type", null));
                scheme.setHost(sharedCheckState.getString("Scheme_host", null));
                scheme.setServer(sharedCheckState.getString("Scheme_ip", null));
                scheme.setPort(sharedCheckState.getInt("Scheme_port", 0));
                scheme.setVersion(sharedCheckState.getString("Scheme_version", null));
                scheme.setUri(sharedCheckState.getString("Scheme_uri", null));
                redirect = new WebRedirection(scheme, redirecturl);
                logger.error("getRedirection is " + redirect.toString());
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("getRedirection failed," + e.toString());
            }
            return redirect;
        }
    };

    /**
     * Created on the thread that builds the activity, so the client callbacks and the download
     * thread run their UI work on that thread.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Turns the ordinal back into the enum value; this works because callback and the
            // download thread encode it with ordinal() on the same enum.
            PortalAndroidClient.LoginResult result = PortalAndroidClient.LoginResult.values()[msg.what];
            int errcode = msg.getData().getInt("errcode");
            logger.error("handleMessage____" + result.name() + ":" + errcode);
            switch (result) {
                // No break: after cancelling the start-up dialog, IS_ONLINE_END runs the same
                // fragment-swap logic as FIND_END.
                case IS_ONLINE_END:
                    if (progressDialog != null)
                        progressDialog.cancel();
                case FIND_END: {
                    String extra_isonline = TabActivity.this.getIntent().getStringExtra(EXTRA_ISONLINE);
                    logger.error("extra_isonline is " + extra_isonline + " errcode is " + errcode);
                    // errcode 0 means online. Only a missing or "false" flag triggers the swap to
                    // BroadbandFragment, and a non-zero code swaps back to LoginFragment only when
                    // the flag is "true", so repeated results cause no repeated swaps.
                    if (errcode == 0) {
                        if (extra_isonline == null || extra_isonline.equals("false")) {
                            fragmentJump = true;
                            logger.error("jump from login to baoard");
                            try {
                                // The flag is updated before the transaction, so onResume can redo
                                // the same swap if the commit throws.
                                TabActivity.this.getIntent().putExtra(EXTRA_ISONLINE, "true");
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                if (Config.QRCODE_SWITCH) {
                                    ft.replace(R.id.fg_login_qr, BroadbandFragment.newInstance(null, null), null);
                                } else {
                                    ft.replace(R.id.fg_login, BroadbandFragment.newInstance(null, null), null);
                                }
                                ft.commitAllowingStateLoss();
                                logger.error("jump from login to baoard ok");
                                fragmentJump = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (extra_isonline != null && extra_isonline.equals("true")) {
                            fragmentJump = true;
                            logger.error("jump from baoard to  login");
                            try {
                                TabActivity.this.getIntent().putExtra(EXTRA_ISONLINE, "false");
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fg_broadband, LoginFragment.newInstance(null, null));
                                ft.commitAllowingStateLoss();
                                logger.error("jump from baoard to  login ok");
                                fragmentJump = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                }

                // errcode 0 offers the update dialog. errcode 20000 is the code the download
                // thread sends back on failure, and it only shows a toast.
                case UPDATE_VERSION: {
                    if (errcode == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TabActivity.this);
                        builder.setTitle("有新版本，是否更新");
                        builder.setCancelable(false);
                        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // This local path comes from the client and hides the field of the
                                // same name.
                                final String path = client.getAppDownUrl();
                                if (path != null && !path.isEmpty()) {
                                    final ProgressDialog pd = new ProgressDialog(TabActivity.this);
                                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    pd.setMessage("正在下载更新");
                                    pd.show();

                                    // Downloads on a worker thread, waits three seconds, then
                                    // starts the installer. Any exception, including a signature
                                    // mismatch, reports failure through myHandler with errcode
                                    // 20000.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                logger.error("下载apkurl===============" + path);
                                                File file = downloadApk(path, pd);
                                                sleep(3000);
                                                installApk(file);
                                                pd.dismiss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                logger.error("update apk出现异常===============" + e.getMessage());

                                                Message m = new Message();
                                                m.what = PortalAndroidClient.LoginResult.UPDATE_VERSION.ordinal();

                                                Bundle b = new Bundle();
                                                b.putInt("errcode", 20000);
                                                m.setData(b);
                                                myHandler.sendMessage(m);
                                                pd.cancel();
                                            }
                                        }
                                    }.start();
                                } else {
                                    Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        builder.setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    } else if (errcode == 20000) {
                        Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Streams the file at path into portal_client_update.apk in the external storage root,
     * replacing any earlier copy, and updates the progress bar as bytes arrive. It throws if
     * storage is not mounted or the file fails the signature check. Read errors are only printed,
     * so a partial file still goes on to that check.
     */
    public File downloadApk(final String path, final ProgressDialog pd) throws Exception {
        //连接服务器，下载apk
        if (Environment.getExternalStorageState().equals(
            Environment.MEDIA_MOUNTED)) {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            // getContentLength returns -1 when the server sends no length, so the bar's maximum is
            // then not the real size.
            int max = conn.getContentLength();
            pd.setMax(max);
            File file = new File(Environment.getExternalStorageDirectory(), "portal_client_update.apk");
            InputStream is = null;
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            try {
                is = conn.getInputStream();
                bis = new BufferedInputStream(is);
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len = -1;
                int total = 0;

                while ((len = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    total += len;
                    pd.setProgress(total);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null)
                    is.close();
                if (bis != null)
                    bis.close();
                if (fos != null)
                    fos.close();
            }
            // The file is returned only when it has the same package name and signatures as this
            // app; otherwise it is deleted and the call throws.
            if (!hasSameSignature(file)) {
                logger.error("downloaded apk does not match the installed package signature");
                file.delete();
                throw new Exception("apk signature mismatch");
            }
            return file;
        } else {
            logger.error("sdcard is not invalid, throw exception");
            throw new Exception();
        }

    }

    /**
     * Returns false if the archive cannot be parsed, has no signatures, names another package, or
     * the installed package cannot be looked up. Otherwise Arrays.equals compares the two
     * signature arrays element by element and in order.
     */
    private boolean hasSameSignature(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
            PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
            || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the downloaded file with the package-archive MIME type through a file URI.
     * FLAG_ACTIVITY_NEW_TASK is added, and a failure to start the activity is only logged.
     */
    protected void installApk(File file) {
        try {
            Intent intent = new Intent();
            //执行动作
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("安装apk出现异常===============" + e.getMessage());
        }
    }
}
