/*
 * Receives wifi broadcasts and passes two kinds on to the shared client. Wifi turned fully off
 * marks wifi as down. A connected network with a real address updates the client's address and,
 * when setIp returns true, triggers a new session lookup. Other wifi states, and network changes
 * that are not connected, cause nothing here.
 */
package com.seltevo.netkeeper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the portal client about wifi changes: wifi off reports the network as gone; a connection
 * with an address sets it, and a changed address looks the session up again.
 */
public class WifiMonitor extends BroadcastReceiver {
    private final Logger logger = LoggerFactory.getLogger(WifiMonitor.class);
    private static WifiMonitor wifiMonitor = new WifiMonitor();

    public static WifiMonitor getInstance() {
        return wifiMonitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PortalAndroidClient client = PortalAndroidClient.getInstance();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // A missing extra reads as WIFI_STATE_UNKNOWN, which is ignored like every state other
            // than disabled.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            logger.error("wifi state is " + state);
            if (state == WifiManager.WIFI_STATE_DISABLED) {
                client.setWifiState(false);
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // The extra can be absent, so null is checked before isConnected is called.
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null && info.isConnected()) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
                String ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
                logger.error("wifi connected, ip is " + ip);
                if (!ip.equals("0.0.0.0") && client.setIp(ip)) {
                    client.find();
                }
            }
        }
    }
}
