/*
 * Runs captive-portal login for one Android device through a single shared client. Callers supply
 * the IP, MAC and credentials, then ask it to initialise, connect, disconnect, check whether the
 * device is online or check for an update. Each request starts an AsyncTask. The task probes the
 * web redirect and calls PortalManager in the background, then in onPostExecute updates
 * loginStateSelect and posts a LoginResult message to MyHandler. MyHandler matches that message
 * against the pending loginAction, cancels any task still running, and calls the stored
 * ResultCallBack. connect, disconnect and isOnline also queue a delayed timeout message under the
 * same message code, so a callback still fires if the background work stalls.
 */
package com.seltevo.netkeeper;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.com.seltevo.portal.AppUpdate;
import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.UpdateTaskHandler;
import cn.com.seltevo.portal.client.WebRedirection;
import cn.com.seltevo.portal.client.support.PortalManager;
import cn.com.seltevo.portal.client.support.SystemInformation;
import cn.com.seltevo.portal.client.support.UserCredentials;
import cn.com.seltevo.portal.pojo.Session;
import cn.com.seltevo.portal.pojo.SessionResponse;
import cn.com.seltevo.portal.util.WebRedirectionDetector;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements UpdateTaskHandler so that PortalManager's keep-alive task reports failures back here.
 * Its fields are shared between the main thread (public entry points, onPostExecute, MyHandler),
 * the AsyncTask background threads that read the state and write curSession and loginTime, and the
 * Timer thread that increments loginTime.
 */
public class PortalAndroidClient implements UpdateTaskHandler {
    private final Logger logger = LoggerFactory.getLogger(PortalAndroidClient.class);
    /**
     * Created eagerly and returned by getInstance. This same instance is passed to startUpdateTask
     * as the keep-alive handler, so every client call works on one shared state.
     */
    private static PortalAndroidClient androidClient = new PortalAndroidClient();
    /**
     * The task references are kept so that MyHandler can cancel whichever one is still RUNNING
     * when a timeout or an earlier result wins. Null means no task was started, or the last one
     * was cancelled.
     */
    CheckVersionAsyncTask checkVersionAsyncTask;
    ConnectAsyncTask connectAsyncTask;
    DisconnectAsyncTask disconnectAsyncTask;
    FindAsyncTask findAsyncTask;
    InitAsyncTask initAsyncTask;

    /**
     * Records which request the caller is waiting on. Only one can be pending: each new connect,
     * disconnect or isOnline overwrites it. MyHandler delivers a result callback only when the
     * result matches this value, then resets it to INVALID_ACTION.
     */
    private enum LoginAction {
        INVALID_ACTION,
        CONNECT_ACTION,
        DISCONNECT_ACTION,
        IS_ONLINE_ACTION
    }

    /**
     * Each constant's ordinal is used as Message.what, and MyHandler decodes it with
     * values()[msg.what], so sender and receiver must stay in the same enum order. LOGIN_END,
     * LOGOUT_END and IS_ONLINE_END answer the pending action, FIND_END is the shared follow-up
     * step, and UPDATE_VERSION and KEEP_ALIVE_START are separate channels.
     */
    public enum LoginResult {
        LOGIN_END,
        LOGOUT_END,
        IS_ONLINE_END,
        FIND_END,
        UPDATE_VERSION,
        KEEP_ALIVE_START,
        FAIL,
        SUCCESS
    }

    /**
     * The declaration order is relied on. Several checks compare ordinals with LOGIN_INIT_SUCCESS
     * (ordinal 3) and treat any later constant as initialised. For example, LOGIN_CONNECT_ERROR
     * has ordinal 6, so a find task still runs in that state. A constant inserted before
     * LOGIN_INIT_SUCCESS would shift every one of these checks.
     */
    private enum LoginStateSelect {
        LOGIN_INIT,
        LOGIN_INITIALIZING,
        LOGIN_INIT_ERROR,
        LOGIN_INIT_SUCCESS,
        LOGIN_CONNECTING,
        LOGIN_CONNECT_SUCCESS,
        LOGIN_CONNECT_ERROR,
        LOGIN_DISCONNECTING,
        LOGIN_DISCONNECT_SUCCESS,
        LOGIN_DISCONNECT_ERROR
    }

    /**
     * The errcode is 0 on success in every path here. Otherwise it is a portal error value or one
     * of the client's own codes. The description may be an empty string.
     */
    public interface ResultCallBack {
        void call(LoginResult result, int errcode, String description);
    }

    /**
     * Lets the host persist data across runs. redirect() falls back to getRedirection() when a
     * live probe fails, and FindAsyncTask reads getContext() as the session lookup id. A
     * successful connect writes setContext and a successful disconnect clears it to null.
     */
    public interface SaveCallBack {
        WebRedirection getRedirection();

        void saveRedirection(WebRedirection redirection);

        String getContext();

        void setContext(String context);
    }

    /**
     * Built only by InitAsyncTask after a successful redirect, using that redirect's Scheme. It
     * stays null until the first init succeeds, and it is not rebuilt when a later redirect
     * changes mRedirection.
     */
    private PortalManager portalManager = null;

    public static PortalAndroidClient getInstance() {
        return androidClient;
    }

    public void setSaveCallBack(SaveCallBack callBack) {
        this.saveCallBack = callBack;
    }

    public void setStateCallBack(ResultCallBack callBack) {
        this.sendStateCallBack = callBack;
    }

    /**
     * Sends FIND_END with code 1099 straight to the state callback on the calling thread. It does
     * not go through MyHandler and does not change any state.
     */
    public void runStateCallBack() {
        if (sendStateCallBack != null) {
            sendStateCallBack.call(
                    LoginResult.FIND_END,
                    1099,
                    "");
        } else {
            logger.error("runStateCallBack failed,sendStateCallBack null");
        }
    }

    /**
     * Holds the device IP and MAC from the setters, plus the Config identity fields that
     * checkSystemInformation copies in. Whichever setter runs first creates it.
     */
    private SystemInformation info = null;

    /**
     * Creates the credentials holder on first use and overwrites both fields on every call,
     * including with null or empty values. Nothing is checked here; checkUserCredentials rejects
     * bad values only when ConnectAsyncTask runs.
     */
    public void setcredentials(String username, String pwd) {
        if (credentials == null) {
            credentials = new UserCredentials();
        }
        credentials.setUsername(username);
        credentials.setPassword(pwd);
    }

    private UserCredentials credentials = null;
    /**
     * The last redirect that passed checkScheme, whether probed or restored from SaveCallBack. It
     * supplies the Scheme for PortalManager, the web redirect URL for connect, and the host and
     * port for getAppDownUrl.
     */
    private WebRedirection mRedirection = null;
    /**
     * True means the next redirect() must probe again instead of returning 0 at once. It starts
     * true and is set again by an IP change and by any handler message carrying errcode 209. It is
     * cleared once a redirect is accepted.
     */
    private boolean isRedirection = true;
    /**
     * Set by a successful connect, by a find, or by the find fallback inside ConnectAsyncTask.
     * Cleared only by a successful disconnect. Its id drives startUpdateTask and disconnect.
     */
    private Session curSession = null;
    private boolean wifiState = false;
    /**
     * Volatile because it is written by background tasks and the Timer thread and read by
     * getLoginTime on the caller's thread. It is seeded with createdAt() minus the session start
     * time, clamped at zero, and then incremented by one each second while connected.
     */
    private volatile long loginTime = 0;

    /**
     * Recreated on each successful connect or find, after the previous Timer and task are
     * cancelled, so only one timer ever increments loginTime.
     */
    private Timer loginTimer = null;
    private TimerTask loginTimerTask = null;

    public void setMac(String mac) {
        if (info == null) {
            info = new SystemInformation();
        }
        info.setMac(mac);
    }

    public boolean setIp(String ip) {
        boolean ipChange = false;
        if (info == null) {
            info = new SystemInformation();
        }
        // Example: wifiState is false and the stored IP already equals the new one, so ipChange is
        // still true. Reconnecting to the same network therefore re-probes the redirect.
        if (wifiState == false || !ip.equals(info.getIp())) {
            ipChange = true;
        }

        if (!ip.equals("0.0.0.0")) {
            wifiState = true;
        }
        if (ipChange == true) {
            logger.error("set ip from " + info.getIp() + " to " + ip);
            info.setIp(ip);
            isRedirection = true;
        }

        return ipChange;
    }

    /**
     * Setting false notifies the state callback at once with FIND_END and code 1100. Setting true
     * only records the flag. The login timer keeps running either way, but it counts only while
     * the flag is true.
     */
    public void setWifiState(boolean state) {
        wifiState = state;
        if (wifiState == false) {
            if (sendStateCallBack != null) {
                sendStateCallBack.call(
                        LoginResult.FIND_END,
                        1100,
                        "");
            } else {
                logger.error("wifiState is false,sendStateCallBack is null");
            }
        }
    }

    public long getLoginTime() {
        return loginTime;
    }

    public String getAppDownUrl() {
        String url = null;
        if (mRedirection != null) {
            if (mRedirection.getScheme() != null) {
                Scheme scheme = mRedirection.getScheme();
                url = "http://" + scheme.getHost() + ":" + scheme.getPort() + "/apps/android";
            }
        }
        return url;
    }

    /**
     * timeoutInSeconds only feeds mySendTimeoutMessage. A keepAliveInterval of 0 turns keep-alive
     * off; a positive value is passed to startUpdateTask as the interval.
     */
    private int timeoutInSeconds = 5;
    /**
     * Changed by startBeat and stopBeat. It is read when a connect or find succeeds, and when
     * InitAsyncTask decides whether to run find with no action pending.
     */
    private int keepAliveInterval = 0;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * singleton. Every message, and so every ResultCallBack call made from MyHandler, runs on that
     * thread.
     */
    Handler myHandler = new MyHandler();
    /**
     * Receives every LoginResult message, whether it is a real task result or a delayed timeout
     * carrying 1126. It turns the message into a callback for the pending loginAction, or into a
     * follow-up step when FIND_END arrives.
     */
    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.what must be a LoginResult ordinal; any other value throws
            // ArrayIndexOutOfBoundsException.
            LoginResult result = LoginResult.values()[msg.what];
            int errcode = msg.getData().getInt("errcode");
            String description = msg.getData().getString("description");
            // Code 209 forces a fresh redirect probe on the next operation, whatever kind of
            // result carries it.
            if (errcode == 209) {
                isRedirection = true;
            }
            logger.error("handleMessage____" + result.name() + ":" + errcode + " loginAction is " + loginAction);

            if (result == LoginResult.LOGIN_END) {
                // 1126 is the code placed by mySendTimeoutMessage. For a connect it is reported to
                // the caller as 1125.
                if (errcode == 1126) {
                    errcode = 1125;
                }
                // Drops whichever LOGIN_END is still queued, either the delayed timeout or a real
                // result, so the caller hears one outcome for this round. If the connect task is
                // still running, the timeout won: the task is cancelled and the state set to
                // LOGIN_CONNECT_ERROR, which makes the next connect() run find first.
                removeMessages(LoginResult.LOGIN_END.ordinal());
                //取消定时异步执行任务
                if (connectAsyncTask != null) {
                    if (connectAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                        logger.error(" call connectAsyncTask.cancel");
                        connectAsyncTask.cancel(true);
                        connectAsyncTask = null;
                        loginStateSelect = LoginStateSelect.LOGIN_CONNECT_ERROR;
                    }
                }
                // A LOGIN_END that arrives after the action was consumed, or after another request
                // replaced it, is logged and dropped without a callback.
                if (loginAction == LoginAction.CONNECT_ACTION) {
                    loginAction = LoginAction.INVALID_ACTION;
                    if (resultCallBack != null) {
                        resultCallBack.call(LoginResult.LOGIN_END, errcode, description);
                    } else {
                        logger.error("resultCallBack is null");
                    }
                } else {
                    logger.error("loginAction is invalid__" + loginAction);
                }
            } else if (result == LoginResult.LOGOUT_END) {
                if (errcode == 1126) {
                    // A disconnect timeout is reported to the caller as 1124.
                    errcode = 1124;
                }
                removeMessages(LoginResult.LOGOUT_END.ordinal());
                if (disconnectAsyncTask != null) {
                    if (disconnectAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                        logger.error(" call disconnectAsyncTask.cancel");
                        disconnectAsyncTask.cancel(true);
                        disconnectAsyncTask = null;
                        loginStateSelect = LoginStateSelect.LOGIN_DISCONNECT_ERROR;
                    }
                }
                if (loginAction == LoginAction.DISCONNECT_ACTION) {
                    loginAction = LoginAction.INVALID_ACTION;
                    if (resultCallBack != null) {
                        resultCallBack.call(LoginResult.LOGOUT_END, errcode, description);
                    } else {
                        logger.error("resultCallBack is null");
                    }
                } else {
                    logger.error("loginAction is invalid__" + loginAction);
                }
            } else if (result == LoginResult.IS_ONLINE_END) {
                // Cancelling a running find here stops its onPostExecute from posting, and the
                // queued FIND_END is removed too. This keeps a late find result from being routed
                // as a new step after the online check has already answered. If resultCallBack is
                // null, nothing is reported.
                removeMessages(LoginResult.IS_ONLINE_END.ordinal());
                if (findAsyncTask != null) {
                    if (findAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                        logger.error(" call findAsyncTask.cancel");
                        findAsyncTask.cancel(true);
                        findAsyncTask = null;
                        removeMessages(LoginResult.FIND_END.ordinal());
                    }
                }

                if (loginAction == LoginAction.IS_ONLINE_ACTION) {
                    loginAction = LoginAction.INVALID_ACTION;
                    if (resultCallBack != null) {
                        resultCallBack.call(LoginResult.IS_ONLINE_END, errcode, description);
                    }
                }
            } else if (result == LoginResult.FIND_END) {
                // A FIND_END continues whichever request was waiting on the find. connect() and
                // disconnect() both defer while a find task is running, and this switch resumes
                // them.
                removeMessages(LoginResult.FIND_END.ordinal());
                if (findAsyncTask != null) {
                    if (findAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                        //取消定时异步执行任务
                        logger.error(" call findAsyncTask.cancel");
                        findAsyncTask.cancel(true);
                        findAsyncTask = null;
                    }
                }

                switch (loginAction) {
                    case CONNECT_ACTION:
                        // Code 0 means the portal already holds a session for this device, so the
                        // connect is answered as a success without logging in again. Any other
                        // code starts a real login, and the state is set to LOGIN_CONNECTING first
                        // so that repeated connect() calls wait.
                        if (errcode == 0) {
                            mySendMessage(LoginResult.LOGIN_END, 0, "");
                        } else {
                            logger.error("call connectAsyncTask,loginStateSelect is " + loginStateSelect);
                            loginStateSelect = LoginStateSelect.LOGIN_CONNECTING;

                            connectAsyncTask = new ConnectAsyncTask();
                            connectAsyncTask.execute();
                        }
                        break;
                    case DISCONNECT_ACTION:
                        // Calling disconnect with null keeps the existing resultCallBack. It
                        // queues another LOGOUT_END timeout and now starts the disconnect task,
                        // because the find is no longer running.
                        disconnect(null);
                        break;
                    case IS_ONLINE_ACTION:
                        mySendMessage(LoginResult.IS_ONLINE_END, errcode, description);
                        break;
                    case INVALID_ACTION:
                        // With no pending action, this is a background status update, for example
                        // from keep-alive or startBeat, and it goes to the state callback instead.
                        if (sendStateCallBack != null) {
                            sendStateCallBack.call(LoginResult.FIND_END, errcode, description);
                        }
                        break;
                }
            } else if (result == LoginResult.UPDATE_VERSION) {
                removeMessages(LoginResult.UPDATE_VERSION.ordinal());
                // sendUpdateCallBack is the callback stored by checkVersionUpdate before it
                // started the task.
                sendUpdateCallBack.call(LoginResult.UPDATE_VERSION, errcode, description);
            } else if (result == LoginResult.KEEP_ALIVE_START) {
                logger.error("KEEP_ALIVE_START, call find");
                // This runs on the handler thread after onTaskException has stopped the update
                // task. A successful find starts the update task again when keepAliveInterval > 0.
                find();
            }
        }
    }

    /**
     * Written on the main thread by the entry points, onPostExecute and MyHandler. The
     * doInBackground methods read it to decide whether the portal may be called.
     */
    private LoginStateSelect loginStateSelect = LoginStateSelect.LOGIN_INIT;
    private LoginAction loginAction = LoginAction.INVALID_ACTION;

    /**
     * Set when find() had to wait for an init in progress. InitAsyncTask then runs find once init
     * succeeds with no action pending, and clears the flag.
     */
    boolean isFind = false;

    /**
     * Receives unsolicited status: FIND_END when no action is pending, and the Wi-Fi-down notice.
     */
    private ResultCallBack sendStateCallBack = null;
    private ResultCallBack sendUpdateCallBack = null;
    /**
     * Answers connect, disconnect and isOnline. A new request replaces it, so only the most recent
     * caller is told about the pending outcome.
     */
    private ResultCallBack resultCallBack = null;
    private SaveCallBack saveCallBack = null;

    /**
     * Prepares the client in four steps: check the network flag, fill and validate system
     * information, resolve the redirect, build PortalManager. It returns 0 or the first error
     * code. onPostExecute then records the outcome and resumes the request that was waiting on
     * init.
     */
    private class InitAsyncTask extends AsyncTask<Object, Integer, Integer> {

        public InitAsyncTask() {

        }

        @Override
        protected Integer doInBackground(Object... objects) {
            Integer result = 0;
            // With the network flag down, nothing is probed and 1100 is returned.
            if (checkNetwork() == false) {
                result = 1100;
            } else {
                try {
                    //检查系统信息
                    result = checkSystemInformation();
                    if (result != 0) {
                        return result;
                    }

                    //重定向
                    logger.error("InitAsyncTask, start to redirect");
                    // The redirect must succeed first, since the builder takes mRedirection's
                    // Scheme. A 0 here means mRedirection is non-null.
                    result = redirect();
                    if (result != 0) {
                        logger.error("InitAsyncTask failed, redirect error");
                        return result;
                    }

                    //创建PortalManager对象
                    logger.error("call PortalManager.createBuilder");
                    portalManager = PortalManager.createBuilder()
                            .setSystemInformation(info)
                            .setScheme(mRedirection.getScheme())
                            .build();
                    if (portalManager == null) {
                        result = 1127;
                        logger.error("InitAsyncTask failed,portalManager is null");
                    }
                } catch (PortalException e) {
                    e.printStackTrace();
                    PortalError err = e.getPortalError();
                    result = err.getValue();
                    logger.error("InitAsyncTask failed, PortalException__" + err.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    result = 1120;
                    logger.error("InitAsyncTask failed, Exception__" + e.getMessage());
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                logger.error("client.init end ok,loginAction is" + loginAction.name());
                // Init errors are not sticky. Only LOGIN_INIT_ERROR and LOGIN_INIT let init()
                // start a new task.
                loginStateSelect = LoginStateSelect.LOGIN_INIT_SUCCESS;
            } else {
                logger.error("client.init end error,loginAction is" + loginAction.name());
                loginStateSelect = LoginStateSelect.LOGIN_INIT_ERROR;
            }
            //执行等待任务
            switch (loginAction) {
                // A waiting connect skips find and logs in directly. A waiting online check runs
                // find. With no action pending, find runs only when keep-alive is on or find() had
                // been deferred. On init failure, the waiting action gets its end message with the
                // init code.
                case CONNECT_ACTION:
                    if (result == 0) {
                        loginStateSelect = LoginStateSelect.LOGIN_CONNECTING;
                        connectAsyncTask = new ConnectAsyncTask();
                        connectAsyncTask.execute();
                    } else {
                        mySendMessage(LoginResult.LOGIN_END, result, "");
                    }
                    break;
                case IS_ONLINE_ACTION:
                    if (result == 0) {
                        logger.error("client.init end,IS_ONLINE_ACTION, call find");
                        find();
                    } else {
                        mySendMessage(LoginResult.IS_ONLINE_END, result, "");
                    }
                    break;
                case INVALID_ACTION:
                    if ((result == 0) && (keepAliveInterval > 0 || isFind == true)) {
                        isFind = false;
                        logger.error("client.init end,INVALID_ACTION, call find");
                        find();
                    }
                    break;
            }
        }
    }

    /**
     * Returns true when the caller must wait, because an init task was just started or is already
     * running. Returns false when the state is LOGIN_INIT_SUCCESS or later and the caller may act
     * now. Non-null arguments first update the stored IP, MAC and credentials; internal callers
     * pass all nulls just to make sure init has happened. Example: in LOGIN_INIT_ERROR it starts a
     * new task and returns true; in LOGIN_CONNECT_SUCCESS it returns false.
     */
    public boolean init(String address, String mac, String name, String pwd) {
        boolean result = false;
        if (address != null) setIp(address);
        if (mac != null) setMac(mac);
        if (name != null && pwd != null) {
            setcredentials(name, pwd);
        }
        if (loginStateSelect == LoginStateSelect.LOGIN_INIT
                || loginStateSelect == LoginStateSelect.LOGIN_INIT_ERROR) {
            loginStateSelect = LoginStateSelect.LOGIN_INITIALIZING;
            initAsyncTask = new InitAsyncTask();
            initAsyncTask.execute();
            result = true;
        } else if (loginStateSelect == LoginStateSelect.LOGIN_INITIALIZING) {
            result = true;
        }
        logger.error("init, loginStateSelect is__" + loginStateSelect.name());
        return result;
    }

    public void stopBeat() {
        keepAliveInterval = 0;
        // Setting the interval to 0 first stops later connect or find successes from restarting
        // keep-alive. The update task is stopped only when the state is past LOGIN_INIT_SUCCESS.
        // Any exception from stopping is printed and swallowed.
        if (loginStateSelect.ordinal() > LoginStateSelect.LOGIN_INIT_SUCCESS.ordinal()) {
            logger.error("stopBeat call stopUpdateTask");
            try {
                portalManager.stopUpdateTask();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logger.error("stopBeat no call stopUpdateTask,loginStateSelect is " + loginStateSelect);
        }
    }

    /**
     * The address must be non-null, because it goes straight to setIp. Keep-alive starts by one of
     * three routes: after a pending init, through InitAsyncTask's find; at once, if already
     * connected; or otherwise when the find started here succeeds.
     */
    public void startBeat(String address, String mac, String name, String pwd, int interval) {
        keepAliveInterval = interval;
        setIp(address);
        setMac(mac);
        setcredentials(name, pwd);
        if (init(null, null, null, null)) {
            logger.error("startBeat wait, loginStateSelect is LOGIN_INITIALIZING");
        } else {
            // Reaching this branch means init() returned false, so the state is at least
            // LOGIN_INIT_SUCCESS, and in LOGIN_CONNECT_SUCCESS curSession was set by the connect
            // or find that produced it.
            if (loginStateSelect == LoginStateSelect.LOGIN_CONNECT_SUCCESS) {
                if (keepAliveInterval > 0) {
                    logger.error("startBeat ok, call startUpdateTask");
                    portalManager.startUpdateTask(curSession.getId(), keepAliveInterval, androidClient);
                }
            } else {
                logger.error("startBeat wait, call find,loginStateSelect is " + loginStateSelect);
                find();
            }
        }
    }

    /**
     * The second argument sets the timeout used for the LOGIN_END timeout message. The timeout is
     * queued before any work, so the callback receives LOGIN_END even when a task stalls or a
     * branch only waits for work already running.
     */
    public void connect(int second, ResultCallBack callBack) {
        logger.error("enter connect>>>>>>>>");
        timeoutInSeconds = second;
        resultCallBack = callBack;
        loginAction = LoginAction.CONNECT_ACTION;
        mySendTimeoutMessage(LoginResult.LOGIN_END.ordinal());
        if (init(null, null, null, null)) {
            logger.error("connect wait, loginStateSelect is LOGIN_INITIALIZING");
        } else {
            // While a connect task runs, its own LOGIN_END answers this call too. While a find
            // runs, MyHandler's FIND_END case continues the connect.
            if (loginStateSelect == LoginStateSelect.LOGIN_CONNECTING) {
                logger.error("connect wait, loginStateSelect is LOGIN_CONNECTING");
            } else if (findAsyncTask != null && findAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                logger.error("connect wait, findAsyncTask is running");
            } else {
                if (loginStateSelect == LoginStateSelect.LOGIN_CONNECT_SUCCESS) {
                    // An already connected state is answered from memory without contacting the
                    // portal. The only check is the network flag, which gives 1100 when it is
                    // down.
                    if (checkNetwork() == false) {
                        logger.error("connect false, wifiState is false");
                        mySendMessage(LoginResult.LOGIN_END, 1100, "");
                    } else {
                        logger.error("connect true, LoginStateSelect is LOGIN_CONNECT_SUCCESS");
                        mySendMessage(LoginResult.LOGIN_END, 0, "");
                    }
                } else if (loginStateSelect == LoginStateSelect.LOGIN_CONNECT_ERROR) {
                    // After a failed or timed-out connect, find runs first so that a session the
                    // portal still holds is reused. If the find fails, MyHandler starts a fresh
                    // login.
                    logger.error("connect wait, LoginStateSelect is LOGIN_CONNECT_ERROR");
                    find();
                } else {
                    logger.error("connect wait, call connectAsyncTask,loginStateSelect is " + loginStateSelect);
                    loginStateSelect = LoginStateSelect.LOGIN_CONNECTING;
                    connectAsyncTask = new ConnectAsyncTask();
                    connectAsyncTask.execute();
                }
            }
        }
    }

    /**
     * A null callback keeps the previous resultCallBack. MyHandler relies on this when it calls
     * disconnect again after a find. Each call queues its own LOGOUT_END timeout, using the
     * timeoutInSeconds left by the last connect or isOnline (5 if neither ran).
     */
    public void disconnect(ResultCallBack callBack) {
        logger.error("enter disconnect>>>>>>>>");
        if (callBack != null) resultCallBack = callBack;
        loginAction = LoginAction.DISCONNECT_ACTION;
        mySendTimeoutMessage(LoginResult.LOGOUT_END.ordinal());

        // In LOGIN_DISCONNECTING the running task will answer. In LOGIN_DISCONNECT_SUCCESS success
        // is reported at once. In any other state the disconnect task runs, unless a find is
        // running, in which case FIND_END triggers it later. Unlike connect, disconnect does not
        // call init first.
        switch (loginStateSelect) {
            case LOGIN_DISCONNECTING:
                logger.error("disconnect wait, loginStateSelect is LOGIN_DISCONNECTING");
                break;
            case LOGIN_DISCONNECT_SUCCESS:
                logger.error("disconnect true, loginStateSelect is LOGIN_DISCONNECT_SUCCESS");
                mySendMessage(LoginResult.LOGOUT_END, 0, "");
                break;
            default:
                if (findAsyncTask != null && findAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                    logger.error("disconnect wait, findAsyncTask is running");
                } else {
                    logger.error("disconnect wait, call disconnectAsyncTask, loginStateSelect is " + loginStateSelect);
                    loginStateSelect = LoginStateSelect.LOGIN_DISCONNECTING;
                    disconnectAsyncTask = new DisconnectAsyncTask();
                    disconnectAsyncTask.execute();
                }
                break;
        }
    }

    /**
     * The delay is a fixed 3 s plus the caller's timeout. Example: a timeout of 5 s gives 3000 + 5
     * * 1000 = 8000 ms. Whichever end message of that kind arrives first removes the other.
     */
    private void mySendTimeoutMessage(int what) {
        // The fixed 3 s are added on top of the caller's timeout.
        int plusTimeout = 3000; //3s

        Message message = new Message();
        message.what = what;
        Bundle bundle = new Bundle();
        // 1126 marks the message as a timeout. MyHandler maps it to 1125 for LOGIN_END and 1124
        // for LOGOUT_END, and passes it through unchanged for IS_ONLINE_END.
        bundle.putInt("errcode", 1126);
        bundle.putString("description", "链接超时");
        message.setData(bundle);
        myHandler.sendMessageDelayed(message, plusTimeout + timeoutInSeconds * 1000);
    }

    /**
     * Returns false and posts nothing when an online check is already pending; the new callback is
     * then ignored. It also returns false when the answer is known to be offline, with no network
     * or in LOGIN_DISCONNECT_SUCCESS, and then IS_ONLINE_END with 1099 is posted. Otherwise it
     * returns true, the answer comes later from find through MyHandler, and a timeout is queued.
     */
    public boolean isOnline(int second, ResultCallBack callBack) {
        boolean result = true;
        if (loginAction == LoginAction.IS_ONLINE_ACTION) {
            result = false;
        } else {
            timeoutInSeconds = second;
            resultCallBack = callBack;
            loginAction = LoginAction.IS_ONLINE_ACTION;
            if (checkNetwork() == false) {
                result = false;
            } else {
                if (init(null, null, null, null)) {
                    logger.error("is online wait, loginStateSelect is LOGIN_INITIALIZING");
                } else {
                    if (loginStateSelect == LoginStateSelect.LOGIN_DISCONNECT_SUCCESS) {
                        result = false;
                    } else {
                        logger.error("is online wait, call find, loginStateSelect is " + loginStateSelect);
                        find();
                    }
                }
            }

            // The pending action stays IS_ONLINE_ACTION until MyHandler handles the posted
            // IS_ONLINE_END, so the reset happens on the handler thread and not here.
            if (result == false) {
                logger.error("is online false,loginStateSelect is " + loginStateSelect);
                mySendMessage(LoginResult.IS_ONLINE_END, 1099, "");
            } else {
                mySendTimeoutMessage(LoginResult.IS_ONLINE_END.ordinal());
            }
        }
        return result;
    }

    /**
     * Asks the portal whether a session already exists for this device. It adopts that session as
     * curSession, starts keep-alive and the login timer, and always posts FIND_END for MyHandler
     * to route. The result array is always filled as an Integer code and an empty description.
     */
    private class FindAsyncTask extends AsyncTask<Object, Object[], Object[]> {

        public FindAsyncTask() {
        }

        @Override
        protected Object[] doInBackground(Object... objects) {
            Object[] result = null;
            if (checkNetwork() == false) {
                result = new Object[2];
                result[0] = 1100;
                result[1] = "";
            } else {
                // Below LOGIN_INIT_SUCCESS there is no PortalManager to call, so the task gives
                // 1127 without a request.
                if (loginStateSelect.ordinal() < LoginStateSelect.LOGIN_INIT_SUCCESS.ordinal()) {
                    logger.error("FindAsyncTask failed, loginStateSelect is invalid__" + loginStateSelect);
                    result = new Object[2];
                    result[0] = 1127;
                    result[1] = "";
                } else {
                    try {
                        // The context saved by the host is preferred, with the current session's
                        // context as fallback, and the id may still be null. saveCallBack must be
                        // set; otherwise the NullPointerException is caught below and the result
                        // is 1123.
                        String id = saveCallBack.getContext();
                        if (id == null && curSession != null) {
                            id = curSession.getContext();
                        }

                        //重定向
                        int response = redirect();
                        // redirect() normally returns 0 at once here, because isRedirection is
                        // cleared after the first accepted redirect. It probes again only after an
                        // IP change or code 209.
                        if (response != 0) {
                            logger.error("FindAsyncTask failed, redirect error");
                            result = new Object[2];
                            result[0] = response;
                            result[1] = "";
                            return result;
                        }
                        logger.error("FindAsyncTask, call find__" + id);
                        SessionResponse sessionResponse = portalManager.find(id);
                        if (sessionResponse != null && sessionResponse.getSession() != null) {
                            curSession = sessionResponse.getSession();
                            // Example: createdAt() 1000 and start time 1200 give -200, which is
                            // clamped to 0 so the counter never starts negative.
                            loginTime = sessionResponse.createdAt() - curSession.getStartTime();
                            logger.error(" find duration__" + loginTime + " = " + sessionResponse.createdAt() + " - " + curSession.getStartTime() + " systemtime is " + System.currentTimeMillis());
                            if (loginTime < 0) {
                                loginTime = 0;
                            }
                            response = 0;
                        } else {
                            response = 1099;
                            logger.error("FindAsyncTask failed, curSession is null");
                        }
                        result = new Object[2];
                        result[0] = response;
                        result[1] = "";
                    } catch (PortalException e) {
                        PortalError err = e.getPortalError();
                        result = new Object[2];
                        result[0] = err.getValue();
                        result[1] = "";
                        logger.error("FindAsyncTask failed, PortalException__" + err);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = new Object[2];
                        result[0] = 1123;
                        result[1] = "";
                        logger.error("FindAsyncTask failed, Exception__" + e.getMessage());
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            Integer errcode = (Integer) result[0];
            String description = (String) result[1];
            logger.error("client.find end,result__" + errcode + " loginAction is " + loginAction.name() + " loginStateSelect is " + loginStateSelect);
            // Unboxing is safe, because every doInBackground branch stores an Integer in
            // result[0].
            if (errcode == 0) {
                loginStateSelect = LoginStateSelect.LOGIN_CONNECT_SUCCESS;
                if (keepAliveInterval > 0) {
                    logger.error("find ok--call startUpdateTask");
                    portalManager.startUpdateTask(curSession.getId(), keepAliveInterval, androidClient);
                }
                //执行计算在线时长定时器
                if (loginTimer != null) {
                    loginTimer.cancel();
                    loginTimer = null;
                }
                if (loginTimerTask != null) {
                    loginTimerTask.cancel();
                    loginTimerTask = null;
                }
                // The timer thread first fires after 1000 ms, then every 1000 ms. It increments
                // loginTime only while Wi-Fi is up and the state is still LOGIN_CONNECT_SUCCESS,
                // so it stops counting after a failed find or a disconnect without being
                // cancelled.
                loginTimer = new Timer();
                loginTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (wifiState == true && loginStateSelect == LoginStateSelect.LOGIN_CONNECT_SUCCESS) {
                            loginTime++;
                        }
                    }
                };
                loginTimer.schedule(loginTimerTask, 1000, 1000);
            } else {
                // A failed find downgrades only LOGIN_CONNECT_SUCCESS. Other states, such as
                // LOGIN_INIT_SUCCESS or LOGIN_DISCONNECT_ERROR, are kept, so the next connect or
                // disconnect still takes its normal branch.
                if (loginStateSelect == LoginStateSelect.LOGIN_CONNECT_SUCCESS) {
                    loginStateSelect = LoginStateSelect.LOGIN_CONNECT_ERROR;
                }
            }
            // Posted even on failure, so a connect, disconnect or online check waiting on this
            // find always gets its next step.
            mySendMessage(LoginResult.FIND_END, errcode, description);
        }
    }

    /**
     * Only reports the flag kept by setIp and setWifiState; no network request is made.
     */
    private boolean checkNetwork() {

        if (wifiState == false) {
            logger.error("checkNetwork,wifiState is false");
        }

        return wifiState;
    }

    private int checkSystemInformation() {
        int result = 0;
        if (info == null) {
            info = new SystemInformation();
        }
        info.setId(Config.id);
        info.setOs(Config.os);
        info.setVersion(Config.version);
        info.setSharedSecret(Config.sharedSecret);
        if (info == null) {
            result = 1104;
            logger.error("checkSystemInformation,info is null");
        } else {
            if (info.getIp() != null && !info.getIp().equals("0.0.0.0")) {
                if (info.getMac() == null) {
                    result = 1106;
                    logger.error("checkSystemInformation,info.getMac() == null");
                } else if (info.getSharedSecret() == null) {
                    result = 1107;
                    logger.error("checkSystemInformation,info.getSharedSecret() == null");
                } else if (info.getOs() == null) {
                    result = 1108;
                    logger.error("checkSystemInformation,info.getOs() == null");
                } else if (info.getId() == null) {
                    result = 1109;
                    logger.error("checkSystemInformation,info.getId() == null");
                } else if (info.getVersion() == null) {
                    result = 1110;
                    logger.error("checkSystemInformation,info.getVersion() == null");
                }
            } else {
                result = 1105;
                logger.error("checkSystemInformation,info.getIp() is invalid__" + info.getIp());
            }
        }
        return result;
    }

    /**
     * Applies only when Config.NAT_CHECK is on and the URL and IP are both known; otherwise it
     * passes. It fails when the saved redirect URL does not contain the device's current IP text,
     * so a redirect saved under a different address is not reused.
     */
    private boolean checkNAT(String url) {
        boolean result = true;
        if (Config.NAT_CHECK && url != null && info != null && info.getIp() != null) {
            if (!url.contains(info.getIp())) {
                logger.error("checkNAT, scheme.getWebRedirectUrl() is invalid " + url + "  -- " + info.getIp());
                result = false;
            }
        }
        return result;
    }

    /**
     * Codes are checked in order: 1101 when no credentials were ever set, 1102 for a null or empty
     * username, 1103 for a null or empty password.
     */
    private int checkUserCredentials() {
        int result = 0;
        if (credentials == null) {
            logger.error("credentials is null");
            result = 1101;
        } else {
            if (credentials.getUsername() == null || credentials.getUsername().isEmpty()) {
                logger.error("credentials.getUsername is invalid__" + credentials.getUsername());
                result = 1102;
            } else if (credentials.getPassword() == null || credentials.getPassword().isEmpty()) {
                logger.error("credentials.getPassword is invalid__" + credentials.getPassword());
                result = 1103;
            }
        }
        return result;
    }

    /**
     * scheme must be non-null. The first missing part decides the code, from 1113 for the scheme
     * name through 1118 for the URI. A port of 0 counts as missing and gives 1116.
     */
    private int checkScheme(Scheme scheme) {
        int error = 0;
        if (scheme.getScheme() == null) {
            error = 1113;
            logger.error("checkScheme, scheme.getScheme() == null");
        } else if (scheme.getHost() == null) {
            error = 1114;
            logger.error("checkScheme, scheme.getHost() == null");
        } else if (scheme.getServer() == null) {
            error = 1115;
            logger.error("checkScheme, scheme.getServer() == null");
        } else if (scheme.getPort() == 0) {
            error = 1116;
            logger.error("checkScheme, scheme.getPort() == null");
        } else if (scheme.getVersion() == null) {
            error = 1117;
            logger.error("checkScheme, scheme.getVersion() == null");
        } else if (scheme.getUri() == null) {
            error = 1118;
            logger.error("checkScheme, scheme.getUri() == null");
        }
        return error;
    }

    /**
     * Returns 0 at once while isRedirection is false, keeping the cached mRedirection. Otherwise
     * it probes, and accepts the result only if checkScheme passes; it then caches it, clears
     * isRedirection and hands it to SaveCallBack. Failure codes are the PortalException value,
     * 1110 when the probe returns nothing, 1119 for other exceptions, or the checkScheme code.
     * Called from the background tasks.
     */
    public int redirect() {
        int error = 0;

        if (isRedirection == false) {
            return 0;
        }

        try {
            logger.error("RedirectAsyncTask, call WebRedirectionDetector.probeWebRedirect###############");
            WebRedirection redirection = WebRedirectionDetector.probeWebRedirect("http://www.189.cn");
            if (redirection != null) {
                error = checkScheme(redirection.getScheme());
            } else {
                error = 1110;
            }
            if (error != 0) {
                logger.error("RedirectAsyncTask failed, respone is invaild");
            } else {
                isRedirection = false;
                logger.error("RedirectAsyncTask ok, redirection__" + redirection.toString());
                mRedirection = redirection;

                if (saveCallBack != null) {
                    saveCallBack.saveRedirection(mRedirection);
                } else {
                    logger.warn("RedirectAsyncTask warnning, saveCallBack is null");
                }
            }
        } catch (PortalException e) {
            e.printStackTrace();
            PortalError err = e.getPortalError();
            error = err.getValue();
            logger.error("RedirectAsyncTask failed, PortalException__" + err.toString());
        } catch (Exception e) {
            e.printStackTrace();
            error = 1119;
            logger.error("RedirectAsyncTask failed, Exception__" + e.getMessage());
        }

        // fall back to the last saved redirection
        if (error != 0) {
            // A saved redirection is accepted only if its scheme is complete and the NAT check
            // passes. Otherwise the earlier error code stands, or 1110 when nothing was saved.
            // Once accepted, later calls skip probing too, because isRedirection is cleared.
            WebRedirection redirection = saveCallBack.getRedirection();
            if (redirection != null) {
                if (checkScheme(redirection.getScheme()) == 0 && checkNAT(redirection.getWebRedirectUrl())) {
                    error = 0;
                }
            } else {
                error = 1110;
            }

            if (error == 0) {
                isRedirection = false;
                mRedirection = redirection;
            }
        }

        return error;
    }

    /**
     * Logs the current session out of the portal, after the network check, the state gate, a
     * session check and redirect. onPostExecute sets the disconnect state and posts LOGOUT_END.
     */
    private class DisconnectAsyncTask extends AsyncTask<Object, Object[], Object[]> {

        public DisconnectAsyncTask() {
        }

        private Object[] newResult(int errcode) {
            return new Object[]{errcode, ""};
        }

        private Object[] newResult(int errcode, String desc) {
            // A null description becomes an empty string, so MyHandler and the callback never
            // receive null through this path.
            return new Object[]{errcode, StringUtils.defaultString(desc, "")};
        }

        @Override
        protected Object[] doInBackground(Object... objects) {
            Object[] result = null;
            int error = 0;
            String desc = "";
            if (checkNetwork() == false) {
                result = newResult(1100);
            } else {
                if (loginStateSelect.ordinal() < LoginStateSelect.LOGIN_INIT_SUCCESS.ordinal()) {
                    logger.error("DisconnectAsyncTask failed, loginStateSelect is invalid__" + loginStateSelect);
                    result = newResult(1127);
                } else {
                    if (curSession == null) {
                        logger.error("DisconnectAsyncTask failed, curSession is null");
                        // With no known session there is nothing to log out, so 1129 is returned
                        // before any request.
                        result = newResult(1129);
                    } else {
                        //重定向
                        int response = redirect();
                        if (response != 0) {
                            logger.error("DisconnectAsyncTask failed, redirect error");
                            error = response;
                            result = newResult(error);
                        } else {
                            try {
                                logger.error("call client.disconnect,id__" + curSession.getId());
                                portalManager.disconnect(curSession.getId());
                            } catch (PortalException e) {
                                PortalError err = e.getPortalError();
                                error = err.getValue();
                                desc = e.getMessage();
                                logger.error("DisconnectAsyncTask failed, PortalException__" + err.toString());
                            } catch (Exception e) {
                                logger.error("DisconnectAsyncTask failed, Exception__", e);
                                error = 1122;
                                desc = e.getMessage();
                                return newResult(error, desc);
                            }

                            // Codes 1030 and 1031 get exactly one more disconnect attempt; a
                            // second success resets the code to 0. Non-portal exceptions return
                            // 1122 at once, with no retry.
                            if (error == 1030 || error == 1031) {
                                try {
                                    logger.error("call client.disconnect,id__" + curSession.getId());
                                    portalManager.disconnect(curSession.getId());
                                    error = 0;
                                } catch (PortalException e) {
                                    PortalError err = e.getPortalError();
                                    error = err.getValue();
                                    desc = e.getMessage();
                                    logger.error("DisconnectAsyncTask failed, PortalException__", e.getPortalError().getReason());
                                } catch (Exception e) {
                                    logger.error("DisconnectAsyncTask failed, Exception__", e);
                                    error = 1122;
                                    desc = e.getMessage();
                                    return newResult(error, desc);
                                }
                            }
                            // 121 and 122 count as a successful logout, since the log line says
                            // the server already removed the user. The success result then carries
                            // an empty description.
                            if (error == 121 || error == 122) {//用户不存在
                                logger.error("DisconnectAsyncTask ok, server has delete the user");
                                error = 0;
                                result = newResult(error);
                            } else {
                                result = newResult(error, desc);
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            Integer errcode = (Integer) result[0];
            String description = (String) result[1];
            logger.error("client.disconnect end,result__" + errcode + " loginAction is " + loginAction.name());
            if (errcode == 0) {
                loginStateSelect = LoginStateSelect.LOGIN_DISCONNECT_SUCCESS;
                // Clearing the saved context and curSession stops a later find from looking up the
                // session that was just ended. saveCallBack must be set here.
                saveCallBack.setContext(null);
                curSession = null;
            } else {
                loginStateSelect = LoginStateSelect.LOGIN_DISCONNECT_ERROR;
            }
            mySendMessage(LoginResult.LOGOUT_END, errcode, description);
        }
    }

    /**
     * Logs in with the stored credentials after the network check, the state gate, the credential
     * check and redirect. Codes 1030 and 1031 get one retry; if that still fails, find(null) is
     * used to adopt a session the portal may already hold. onPostExecute sets the state and posts
     * LOGIN_END.
     */
    private class ConnectAsyncTask extends AsyncTask<Object, Object[], Object[]> {

        public ConnectAsyncTask() {
        }

        private Object[] newResult(int errcode) {
            return new Object[]{errcode, ""};
        }

        private Object[] newResult(int errcode, String desc) {
            return new Object[]{errcode, StringUtils.defaultString(desc, "")};
        }

        @Override
        protected Object[] doInBackground(Object... objects) {
            Object[] result;
            int response = 0;
            String desc = "";
            if (checkNetwork() == false) {
                result = newResult(1100);
            } else {
                if (loginStateSelect.ordinal() < LoginStateSelect.LOGIN_INIT_SUCCESS.ordinal()) {
                    logger.error("ConnectAsyncTask failed, loginStateSelect is invalid__" + loginStateSelect);
                    result = newResult(1127);
                } else {
                    //检查帐号密码
                    int error = checkUserCredentials();
                    if (error != 0) {
                        result = newResult(error);
                    } else {
                        //重定向
                        response = redirect();
                        if (response != 0) {
                            logger.error("ConnectAsyncTask failed, redirect error");
                            result = newResult(response);
                        } else {
                            try {
                                logger.error("call client.connect,credentials__" + credentials.getUsername());
                                // The web redirect URL comes from mRedirection, which the redirect
                                // just above guarantees is set.
                                SessionResponse sessionResponse = portalManager.connect(credentials, mRedirection.getWebRedirectUrl());
                                if (sessionResponse != null && sessionResponse.getSession() != null) {
                                    response = 0;
                                    curSession = sessionResponse.getSession();
                                    // The context is saved through SaveCallBack so that a later
                                    // FindAsyncTask can find this session, even after a restart.
                                    saveCallBack.setContext(curSession.getContext());
                                    loginTime = sessionResponse.createdAt() - curSession.getStartTime();
                                    logger.error(" connect getContext__" + curSession.getContext());
                                    logger.error(" connect getId__" + curSession.getId());
                                    logger.error(" connect duration__" + loginTime + " = " + sessionResponse.createdAt() + " - " + curSession.getStartTime() + " systemtime is " + System.currentTimeMillis());
                                    if (loginTime < 0) {
                                        loginTime = 0;
                                    }
                                } else {
                                    response = 1128;
                                    logger.error("ConnectAsyncTask failed, session is null");
                                }
                            } catch (PortalException e) {
                                PortalError err = e.getPortalError();
                                response = err.getValue();
                                desc = e.getMessage();
                                logger.error("ConnectAsyncTask failed, PortalException__" + err.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                response = 1121;
                                desc = e.getMessage();
                                logger.error("ConnectAsyncTask failed, Exception__" + e.getMessage());
                            }

                            // The retry repeats the first attempt exactly, including how the
                            // session, context and loginTime are stored.
                            if (response == 1030 || response == 1031) {
                                try {
                                    logger.error("call client.connect2,credentials__" + credentials.getUsername());
                                    SessionResponse sessionResponse = portalManager.connect(credentials, mRedirection.getWebRedirectUrl());
                                    if (sessionResponse != null && sessionResponse.getSession() != null) {
                                        response = 0;
                                        curSession = sessionResponse.getSession();
                                        saveCallBack.setContext(curSession.getContext());
                                        loginTime = sessionResponse.createdAt() - curSession.getStartTime();
                                        logger.error(" connect getContext__" + curSession.getContext());
                                        logger.error(" connect getId__" + curSession.getId());
                                        logger.error(" connect duration__" + loginTime + " = " + sessionResponse.createdAt() + " - " + curSession.getStartTime() + " system time is " + System.currentTimeMillis());
                                        if (loginTime < 0) {
                                            loginTime = 0;
                                        }
                                    } else {
                                        response = 1128;
                                        logger.error("ConnectAsyncTask failed, session is null");
                                    }
                                } catch (PortalException e) {
                                    PortalError err = e.getPortalError();
                                    response = err.getValue();
                                    desc = e.getMessage();
                                    logger.error("ConnectAsyncTask failed,  Portal error {}.", err);
                                } catch (Exception e) {
                                    response = 1121;
                                    desc = e.getMessage();
                                    logger.error("ConnectAsyncTask failed, Exception__", e);
                                }
                            }

                            // still failing: look for an existing session
                            if (response == 1030 || response == 1031) {
                                try {
                                    logger.error("Connect failed, Retrying...");
                                    // A find here can only turn the result into success. If it
                                    // finds nothing or throws, the code stays 1030 or 1031 and the
                                    // earlier description is kept. The context is not saved on
                                    // this path.
                                    SessionResponse sessionResponse = portalManager.find(null);
                                    if (sessionResponse != null && sessionResponse.getSession() != null) {
                                        response = 0;
                                        curSession = sessionResponse.getSession();
                                        loginTime = sessionResponse.createdAt() - curSession.getStartTime();
                                        logger.error("find duration__" + loginTime + " = " + sessionResponse.createdAt() + " - " + curSession.getStartTime() + " systemtime is " + System.currentTimeMillis());
                                        if (loginTime < 0) {
                                            loginTime = 0;
                                        }
                                    } else {
                                        logger.error("Retry ConnectAsyncTask failed Session is null");
                                    }
                                } catch (PortalException e) {
                                    PortalError err = e.getPortalError();
                                    logger.error("Retry ConnectAsyncTask Portal error {}", err);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    logger.error("Retry ConnectAsyncTask failed, {}", e.getMessage());
                                }
                            }

                            if (logger.isDebugEnabled()) {
                                logger.debug("connect result, code: {}, remote text: {}", response, desc);
                            }
                            result = newResult(response, desc);
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            Integer errcode = (Integer) result[0];
            String description = (String) result[1];
            logger.error("client.connect end,result__" + errcode + " loginAction is " + loginAction.name());
            // Success sets LOGIN_CONNECT_SUCCESS, starts keep-alive when an interval is set, and
            // restarts the login timer, just as a successful find does.
            if (errcode == 0) {
                loginStateSelect = LoginStateSelect.LOGIN_CONNECT_SUCCESS;
                if (keepAliveInterval > 0) {
                    logger.error("connect ok, call startUpdateTask");
                    portalManager.startUpdateTask(curSession.getId(), keepAliveInterval, androidClient);
                }
                //执行计算在线时长定时器
                if (loginTimer != null) {
                    loginTimer.cancel();
                    loginTimer = null;
                }
                if (loginTimerTask != null) {
                    loginTimerTask.cancel();
                    loginTimerTask = null;
                }
                loginTimer = new Timer();
                loginTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (wifiState == true && loginStateSelect == LoginStateSelect.LOGIN_CONNECT_SUCCESS) {
                            loginTime++;
                        }
                    }
                };
                loginTimer.schedule(loginTimerTask, 1000, 1000);
            } else {
                // Any failure sets LOGIN_CONNECT_ERROR, so the next connect() runs find before
                // logging in again.
                loginStateSelect = LoginStateSelect.LOGIN_CONNECT_ERROR;
            }
            if (logger.isDebugEnabled()) {
                logger.error("CONNECT code: {}, result: {}", errcode, description);
            }
            mySendMessage(LoginResult.LOGIN_END, errcode, description);
        }
    }

    /**
     * Asks the portal about an app update after the network check, the state gate and redirect,
     * and posts the code as UPDATE_VERSION. The code starts at 1099 and stays 1099 without
     * network, before init succeeds, or on a non-portal exception.
     */
    private class CheckVersionAsyncTask extends AsyncTask<Object, Integer, Integer> {

        public CheckVersionAsyncTask() {
        }

        @Override
        protected Integer doInBackground(Object... objects) {
            Integer result = 1099;
            if (checkNetwork() == false) {
                result = 1099;
            } else {
                if (loginStateSelect.ordinal() < LoginStateSelect.LOGIN_INIT_SUCCESS.ordinal()) {
                    logger.error("CheckVersionAsyncTask failed, loginStateSelect is invalid__" + loginStateSelect);
                } else {
                    try {
                        //重定向
                        int response = redirect();
                        if (response != 0) {
                            logger.error("CheckVersionAsyncTask failed, redirect error");
                            result = response;
                        } else {
                            result = response;
                            //检查客户端版本更新update、version
                            AppUpdate appUpdate = portalManager.checkAppUpdate();
                            // If isUpToDate() returns true the code is 1130; if it returns false
                            // the code is 0. A null AppUpdate also leaves 0, which the redirect
                            // result set just above.
                            if (appUpdate != null) {
                                boolean update = appUpdate.isUpToDate();
                                logger.error("CheckVersionAsyncTask ok, update__" + update);
                                result = 0;
                                if (update == true) {
                                    result = 1130;
                                }
                            } else {
                                logger.error("CheckVersionAsyncTask failed, appUpdate is null");
                            }
                        }
                    } catch (PortalException e) {
                        PortalError err = e.getPortalError();
                        result = err.getValue();
                        logger.error("CheckVersionAsyncTask failed, PortalException Exception__" + e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = 1099;
                        logger.error("CheckVersionAsyncTask failed, Exception__" + e.getMessage());
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            logger.error("client.checkAppUpdate end,result__" + result + " loginAction is " + loginAction.name());
            // MyHandler forwards this to sendUpdateCallBack unchanged.
            mySendMessage(LoginResult.UPDATE_VERSION, result, "");
        }
    }

    /**
     * The callback is replaced even while a check is running, so that running check reports to the
     * newest caller. This method does not call init, so a check made before init succeeds ends
     * with 1099.
     */
    public void checkVersionUpdate(ResultCallBack callBack) {
        sendUpdateCallBack = callBack;
        if (checkVersionAsyncTask != null && checkVersionAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            logger.error("checkVersionAsyncTask is running");
        } else {
            logger.error("call checkVersionAsyncTask__" + loginStateSelect.name());
            checkVersionAsyncTask = new CheckVersionAsyncTask();
            checkVersionAsyncTask.execute();
        }
    }

    /**
     * Ignored while a find is already running. If init is still pending, isFind is set so that
     * InitAsyncTask runs find afterwards. If init() returned false the state is at least
     * LOGIN_INIT_SUCCESS, so in practice only LOGIN_DISCONNECT_SUCCESS leads to the branch that
     * posts 1099.
     */
    public void find() {
        if (findAsyncTask != null && findAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            logger.error("find wait, findAsyncTask is running");
        } else {
            if (init(null, null, null, null)) {
                isFind = true;
                logger.error("find wait, loginStateSelect is LOGIN_INITIALIZING");
            } else {
                if (loginStateSelect.ordinal() >= LoginStateSelect.LOGIN_INIT_SUCCESS.ordinal()
                        && loginStateSelect != LoginStateSelect.LOGIN_DISCONNECT_SUCCESS) {
                    logger.error("call findAsyncTask__" + loginStateSelect.name());
                    findAsyncTask = new FindAsyncTask();
                    findAsyncTask.execute();
                } else {
                    // FIND_END is still posted, so any action waiting on this find gets an answer
                    // through MyHandler.
                    logger.error("no need to update, loginStateSelect is " + loginStateSelect);
                    mySendMessage(LoginResult.FIND_END, 1099, "");
                }
            }
        }
    }

    /**
     * Results are always posted rather than delivered directly, so callbacks run on the handler's
     * thread, after the current method returns. The bundle keys match those read by MyHandler and
     * those written by mySendTimeoutMessage.
     */
    private void mySendMessage(LoginResult result, int errcode, String description) {
        Message message = new Message();
        logger.error("description is {}", description);
        message.what = result.ordinal();
        Bundle bundle = new Bundle();
        bundle.putInt("errcode", errcode);
        bundle.putString("description", description);
        message.setData(bundle);
        myHandler.sendMessage(message);
    }

    @Override
    public void onTaskStarted() {
    }

    @Override
    public void onTaskException(Exception ex) {
        logger.error("keep alive Callback onTaskException, call stopUpdateTask then call find");
        portalManager.stopUpdateTask();
        //重启find
        mySendMessage(LoginResult.KEEP_ALIVE_START, 0, ex.getMessage());
    }

    @Override
    public void onTaskDone() {
    }
}
