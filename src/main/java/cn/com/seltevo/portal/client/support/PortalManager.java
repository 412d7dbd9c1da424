/*
 * Builds signed form requests to the portal, turns its JSON answers into results, and runs one
 * repeating keep-alive task. Each request method fills in its own fields and hands them to post.
 * post adds the phone's identity and a timestamp, signs the form, sends it and checks the answer;
 * session answers then go through toSessionResponse. The keep-alive state is one executor and its
 * handler, shared by startUpdateTask, the task's thread and stopUpdateTask, and it is read and
 * swapped under taskLock. A manager can only be made through Builder.build, which needs both the
 * system information and the scheme.
 */
package cn.com.seltevo.portal.client.support;

import cn.com.seltevo.portal.AppUpdate;
import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.UpdateTaskHandler;
import cn.com.seltevo.portal.pojo.Session;
import cn.com.seltevo.portal.pojo.SessionResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the portal. Every request is a form POST to scheme://host:port + uri + "/" + action
 * carrying the phone's SystemInformation, a timestamp (seconds) and the action's own fields, all
 * sorted by name, followed by "signature": the hex HMAC-SHA256 of the form text before it, keyed
 * with the shared secret. The portal answers JSON whose "code" is 0 on success; any other code is
 * thrown as a PortalException with the portal's "message".
 */
public class PortalManager {
    /**
     * These limits apply to each request: at most 5 s to open the connection, and at most 10 s of
     * waiting for data while the answer is read.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    private static final int READ_TIMEOUT_MILLIS = 10000;

    private final SystemInformation info;
    private final Scheme scheme;

    /**
     * Guards updateExecutor and updateHandler. The two are always set together and cleared
     * together, so a stop never sees one without the other.
     */
    private final Object taskLock = new Object();
    private ScheduledExecutorService updateExecutor;
    private UpdateTaskHandler updateHandler;

    /**
     * Private, so that the null checks in Builder.build cannot be skipped.
     */
    private PortalManager(SystemInformation info, Scheme scheme) {
        this.info = info;
        this.scheme = scheme;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SystemInformation info;
        private Scheme scheme;

        public Builder setSystemInformation(SystemInformation info) {
            this.info = info;
            return this;
        }

        public Builder setScheme(Scheme scheme) {
            this.scheme = scheme;
            return this;
        }

        /**
         * Refuses with 1104 when the system information is missing, 1113 when the scheme is.
         */
        public PortalManager build() throws PortalException {
            // The system information is checked first, so when both are missing the code is 1104.
            if (info == null || scheme == null) {
                throw new PortalException(new PortalError(info == null ? 1104 : 1113,
                        info == null ? "no system information" : "no scheme"));
            }
            return new PortalManager(info, scheme);
        }
    }

    /**
     * Logs in. webRedirectUrl is the gateway's redirect, passed on to the portal as "redirect".
     */
    public SessionResponse connect(UserCredentials credentials, String webRedirectUrl)
            throws PortalException, IOException {
        // A null username, password or redirect is still put here, but post then leaves it out of
        // the form.
        Map<String, String> fields = new TreeMap<String, String>();
        fields.put("username", credentials.getUsername());
        fields.put("password", credentials.getPassword());
        fields.put("redirect", webRedirectUrl);
        return toSessionResponse(post("login", fields));
    }

    /**
     * Looks up a session by its context, or by the phone's address when context is null.
     */
    public SessionResponse find(String context) throws PortalException, IOException {
        Map<String, String> fields = new TreeMap<String, String>();
        // A null context is put as is. post drops null values, so the field is absent from the
        // form rather than empty, which is how the lookup falls back to the phone's address.
        fields.put("context", context);
        return toSessionResponse(post("find", fields));
    }

    public void disconnect(String sessionId) throws PortalException, IOException {
        Map<String, String> fields = new TreeMap<String, String>();
        fields.put("session", sessionId);
        post("logout", fields);
    }

    public AppUpdate checkAppUpdate() throws PortalException, IOException {
        // The version check has no fields of its own. A missing "upToDate" counts as up to date,
        // and a missing "latest" gives null.
        JSONObject answer = post("version", new TreeMap<String, String>());
        return new AppUpdate(answer.optString("latest", null), answer.optBoolean("upToDate", true));
    }

    /**
     * Starts sending a keep-alive for sessionId every intervalSeconds, replacing any task already
     * running. The first failure is passed to handler.onTaskException and ends the task.
     */
    public void startUpdateTask(final String sessionId, int intervalSeconds, final UpdateTaskHandler handler) {
        // Stopping first means the old task's onTaskDone runs, on this thread, before the new task
        // is created.
        stopUpdateTask();
        // One thread runs both the start callback and every keep-alive, so they never overlap and
        // onTaskStarted always comes first. The thread is a daemon, so it does not keep the JVM
        // alive.
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "portal-update-task");
                thread.setDaemon(true);
                return thread;
            }
        });
        // Stored before any work is queued, so that stopUpdateTask can already reach this
        // executor.
        synchronized (taskLock) {
            updateExecutor = executor;
            updateHandler = handler;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handler.onTaskStarted();
            }
        });
        // The first keep-alive goes out intervalSeconds after the start. Each later one goes out
        // intervalSeconds after the previous one finished, so a slow request pushes the next one
        // back. intervalSeconds must be above zero, because scheduleWithFixedDelay rejects a delay
        // of zero or less.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> fields = new TreeMap<String, String>();
                    fields.put("session", sessionId);
                    post("keepalive", fields);
                } catch (Exception e) {
                    // A task stopped meanwhile reports nothing.
                    if (executor.isShutdown()) {
                        return;
                    }
                    // Shutting down cancels the repeating schedule, so this failure is reported
                    // once and no further keep-alive is sent.
                    executor.shutdown();
                    handler.onTaskException(e);
                }
            }
        }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * Stops the keep-alive task and calls its onTaskDone. It does not wait for the task's thread,
     * so the task's own callbacks may call it. Without a task it does nothing.
     */
    public void stopUpdateTask() {
        ScheduledExecutorService executor;
        UpdateTaskHandler handler;
        synchronized (taskLock) {
            // Both values are taken and cleared under the lock, so two concurrent calls cannot
            // both shut down and report the same task.
            executor = updateExecutor;
            handler = updateHandler;
            updateExecutor = null;
            updateHandler = null;
        }
        if (executor == null) {
            return;
        }
        // shutdownNow cancels the schedule and interrupts a keep-alive that is running, which can
        // make its post fail. The task's catch then sees the executor shut down and reports
        // nothing.
        executor.shutdownNow();
        handler.onTaskDone();
    }

    /**
     * The session's "id" and "startTime" and the answer's "createdAt" are required, while
     * "context" may be missing. A missing or mistyped required field becomes an IOException, so
     * callers see a malformed answer the same way as a network failure.
     */
    private SessionResponse toSessionResponse(JSONObject answer) throws IOException {
        try {
            JSONObject session = answer.getJSONObject("session");
            return new SessionResponse(
                    new Session(session.getString("id"), session.optString("context", null), session.getLong("startTime")),
                    answer.getLong("createdAt"));
        } catch (JSONException e) {
            throw new IOException("bad session answer: " + e.getMessage());
        }
    }

    private JSONObject post(String action, Map<String, String> actionFields) throws PortalException, IOException {
        // The action's fields are copied first, so an identity field or the timestamp would
        // overwrite an action field of the same name.
        Map<String, String> fields = new TreeMap<String, String>(actionFields);
        fields.put("ip", info.getIp());
        fields.put("mac", info.getMac());
        fields.put("id", info.getId());
        fields.put("os", info.getOs());
        fields.put("version", info.getVersion());
        // Whole seconds, for example 1234567 ms gives 1234.
        fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));

        // The pairs come out in the TreeMap's name order; for find that is context, id, ip, mac,
        // os, timestamp, version. An entry with a null value is skipped entirely, so it also takes
        // no part in the signature.
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() == null) {
                continue;
            }
            if (form.length() > 0) {
                form.append('&');
            }
            // Only the values are URL-encoded, as UTF-8 with a space written as "+". The names are
            // sent as they are. The signature is computed over this encoded text.
            form.append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        // signature comes last and is not part of the text it signs.
        String body = form + "&signature=" + sign(form.toString(), info.getSharedSecret());

        URL url = new URL(scheme.getScheme() + "://" + scheme.getHost() + ":" + scheme.getPort()
                + scheme.getUri() + "/" + action);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            conn.setReadTimeout(READ_TIMEOUT_MILLIS);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Encoding first gives the exact byte count. Fixed-length mode sends that count as
            // Content-Length and streams the body without buffering; it has to be set before
            // getOutputStream.
            byte[] bytes = body.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // Any status other than 200, including other 2xx codes, is an IOException, and the
            // body is only read after this check.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("portal " + action + " answered HTTP " + status);
            }
            JSONObject answer = new JSONObject(readAll(conn.getInputStream()));
            // An answer without a code is treated as broken, not as a success.
            if (!answer.has("code")) {
                throw new IOException("portal " + action + " answered without a code");
            }
            int code = answer.getInt("code");
            // The PortalException carries the code and the portal's "message", or an empty text
            // when there is none. It passes through the JSONException handler below.
            if (code != 0) {
                throw new PortalException(new PortalError(code, answer.optString("message", "")));
            }
            return answer;
        } catch (JSONException e) {
            // Covers both text that cannot be parsed and a "code" that is not a number.
            throw new IOException("portal " + action + " answered bad JSON: " + e.getMessage());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * All bytes are collected before decoding, so a UTF-8 character split across two 1024-byte
     * reads still decodes correctly. The stream is closed even when reading fails.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Returns the HMAC-SHA256 of text's UTF-8 bytes, keyed with secret's UTF-8 bytes, as lowercase
     * hex: 64 characters for the 32-byte digest.
     */
    private static String sign(String text, String secret) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
            byte[] digest = mac.doFinal(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The masks drop sign extension. For example, byte 0xA3 (-93) gives high nibble
                // 0xa and low nibble 0x3, written "a3".
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Algorithm and key problems come out as IOException, so callers handle a single
            // failure type.
            throw new IOException("cannot sign the request: " + e.getMessage());
        }
    }
}
