/*
 * An unbound service. On start it reads the current wifi address and MAC and the saved login, and
 * hands them to the client's beat; when destroyed, it stops that beat. Each start command repeats
 * this and ignores the intent, so a restart by the system, which START_STICKY allows, begins the
 * beat again with fresh values.
 */
package com.seltevo.netkeeper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.text.format.Formatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the portal session alive while the online screen is shown: it starts the client's
 * keep-alive with the phone's address and the saved credentials, and stops it when destroyed.
 */
public class HeartBeatService extends Service {
    private final Logger logger = LoggerFactory.getLogger(HeartBeatService.class);
    // seconds between two keep-alives
    static int beatInterval = 60;
    /**
     * The shared client, so the beat started here is the same one that onDestroy stops.
     */
    PortalAndroidClient client = PortalAndroidClient.getInstance();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getIpAddress gives an int, which formatIpAddress turns into dotted text; with no address
        // it reads 0.0.0.0.
        String ip = Formatter.formatIpAddress(wifiInfo.getIpAddress());
        // Colons become dashes, for example aa:bb:cc:dd:ee:ff becomes aa-bb-cc-dd-ee-ff. A null
        // MAC is sent as an empty string.
        String mac = wifiInfo.getMacAddress() == null ? "" : wifiInfo.getMacAddress().replaceAll(":", "-");
        // A missing saved username or password falls back to an empty string.
        SharedPreferences credentials = getSharedPreferences("Credentials", Context.MODE_PRIVATE);
        logger.error("HeartBeatService start, ip is " + ip);
        client.startBeat(ip, mac, credentials.getString("Credentials_username", ""),
            credentials.getString("Credentials_passward", ""), beatInterval);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        logger.error("HeartBeatService destroy, stopBeat");
        client.stopBeat();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
