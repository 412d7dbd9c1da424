/*
 * Stand-in for strongSwan's org.strongswan.android.logic.CharonVpnService.
 * Does: on start, reads the profile named by the "_id" extra from VpnProfileDataSource, sets
 * NO_ERROR and CONNECTING in VpnStateService, then on a plain background thread "connects":
 * a missing profile or an empty gateway gives GATEWAY_NOT_FOUND (the state stays CONNECTING),
 * anything else gives CONNECTED. VpnStateService.disconnect() stops it; a result that arrives
 * after that, or after a newer start, is dropped.
 * Does not: build or establish a tunnel (no VpnService.Builder), run native charon, contact
 * the gateway, check the user name, password or certificates, or use the other extras.
 */
package org.strongswan.android.logic;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

public class CharonVpnService extends VpnService {
    /* The running instance; set and cleared on the main thread. */
    private static CharonVpnService sRunning;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /* Counts starts and stops; a result is applied only if it is still current. Main thread only. */
    private int mAttempt;

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long id = intent == null ? -1 : intent.getLongExtra("_id", -1);
        VpnProfileDataSource dataSource = new VpnProfileDataSource(this);
        dataSource.open();
        final VpnProfile profile = dataSource.getVpnProfile(id);
        dataSource.close();

        VpnStateService.setError(VpnStateService.ErrorState.NO_ERROR);
        VpnStateService.setState(VpnStateService.State.CONNECTING);

        final int attempt = ++mAttempt;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean found = profile != null && profile.getGateway() != null
                        && !profile.getGateway().trim().isEmpty();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (attempt != mAttempt) {
                            return;
                        }
                        if (found) {
                            VpnStateService.setState(VpnStateService.State.CONNECTED);
                        } else {
                            VpnStateService.setError(VpnStateService.ErrorState.GATEWAY_NOT_FOUND);
                        }
                    }
                });
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mAttempt++;
        if (sRunning == this) {
            sRunning = null;
        }
        super.onDestroy();
    }

    /* Called by VpnStateService.disconnect() on the main thread. */
    static void stopRunning() {
        if (sRunning != null) {
            sRunning.mAttempt++;
            sRunning.stopSelf();
        }
    }
}
