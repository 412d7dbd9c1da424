/*
 * A mutable bean holding where the portal lives. PortalManager joins scheme, host, port and uri
 * into each request URL, with uri as the path that comes before the action name. server and
 * version hold values taken from the redirect's query. Until set, the strings are null and the
 * port is 0.
 */
package cn.com.seltevo.portal.client;

/**
 * Where the portal is, as read from the gateway's redirect.
 */
public class Scheme {
    private String scheme;
    private String host;
    private String server;
    /**
     * The port that requests go to. When the redirect named no port, the protocol's default is
     * stored instead, for example 80 for http.
     */
    private int port;
    private String version;
    private String uri;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "Scheme{scheme=" + scheme + ", host=" + host + ", server=" + server + ", port=" + port
                + ", version=" + version + ", uri=" + uri + "}";
    }
}
