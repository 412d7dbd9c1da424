package cn.com.seltevo.portal.util;

import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.WebRedirection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Finds out whether the campus gateway still holds the phone back, by asking for an outside page
 * and looking at the answer without following redirects.
 */
public class WebRedirectionDetector {
    private static final int TIMEOUT_MILLIS = 5000;

    private WebRedirectionDetector() {
    }

    /**
     * Returns the gateway's redirect to the portal, or null when the page came through (the phone
     * is already online). A redirect without a Location header is an IOException.
     */
    public static WebRedirection probeWebRedirect(String url) throws PortalException, IOException {
        URL probe = new URL(url);
        if (probe.getPath().isEmpty()) {
            // An empty path would go out as is through a proxy ("GET http://host HTTP/1.1").
            probe = new URL(probe, "/");
        }
        HttpURLConnection conn = (HttpURLConnection) probe.openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        conn.setUseCaches(false);
        try {
            int status = conn.getResponseCode();
            if (status < 300 || status >= 400) {
                return null;
            }
            String location = conn.getHeaderField("Location");
            if (location == null || location.isEmpty()) {
                throw new IOException("redirect " + status + " without Location");
            }
            URL target = new URL(probe, location);
            return new WebRedirection(toScheme(target), target.toString());
        } finally {
            conn.disconnect();
        }
    }

    private static Scheme toScheme(URL target) throws IOException {
        Scheme scheme = new Scheme();
        scheme.setScheme(target.getProtocol());
        scheme.setHost(target.getHost());
        scheme.setPort(target.getPort() != -1 ? target.getPort() : target.getDefaultPort());
        scheme.setUri(target.getPath());
        String query = target.getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String name = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
                String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (name.equals("server")) {
                    scheme.setServer(value);
                } else if (name.equals("version")) {
                    scheme.setVersion(value);
                }
            }
        }
        return scheme;
    }
}
