/*
 * Stand-in for strongSwan's org.strongswan.android.logic.VpnStateService.
 * Does: a bound service (LocalBinder.getService()) that holds the process-wide VPN state and
 * error (static, starting DISABLED / NO_ERROR) and tells registered listeners about each
 * change. Changes made through setState()/setError() are applied on the main thread, in the
 * order they were made, and each one is followed by a stateChanged() call to every listener,
 * so getState()/getErrorState() show a new value only once it has been posted through.
 * disconnect() moves to DISCONNECTING, then DISABLED / NO_ERROR, and stops CharonVpnService.
 * Does not: keep connection details, logs, statistics or retry, or talk to charon.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class VpnStateService extends Service {
    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }

    /* LoginFragment.connectFailure shows a message by ordinal: keep this order. */
    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        CA_CERTIFICATE_UNAVAILABLE,
        GATEWAY_NOT_FOUND,
        UNREACHABLE,
        TUN_DNS_MISSING
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final List<VpnStateListener> sListeners = new ArrayList<>();
    private static volatile State sState = State.DISABLED;
    private static volatile ErrorState sError = ErrorState.NO_ERROR;

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static State getState() {
        return sState;
    }

    public static ErrorState getErrorState() {
        return sError;
    }

    public static void setState(State state) {
        post(state, null);
    }

    public static void setError(ErrorState error) {
        post(null, error);
    }

    public void registerListener(VpnStateListener listener) {
        synchronized (sListeners) {
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }
    }

    public void unregisterListener(VpnStateListener listener) {
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    /** Call on the main thread. */
    public void disconnect() {
        CharonVpnService.stopRunning();
        post(State.DISCONNECTING, null);
        post(State.DISABLED, ErrorState.NO_ERROR);
    }

    /* Applies the change (null leaves that part as it is) on the main thread, then notifies. */
    private static void post(final State state, final ErrorState error) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state != null) {
                    sState = state;
                }
                if (error != null) {
                    sError = error;
                }
                List<VpnStateListener> listeners;
                synchronized (sListeners) {
                    listeners = new ArrayList<>(sListeners);
                }
                for (VpnStateListener listener : listeners) {
                    listener.stateChanged();
                }
            }
        });
    }
}
