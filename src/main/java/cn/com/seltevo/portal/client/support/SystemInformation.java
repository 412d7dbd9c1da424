/*
 * A mutable bean of the values PortalManager puts into every request. ip, mac, id, os and version
 * go into the form under those same names, and sharedSecret is used only as the HMAC key. A null
 * identity field is left out of the form by post.
 */
package cn.com.seltevo.portal.client.support;

/**
 * The phone's identity, sent with every portal request. sharedSecret keys the request signature
 * and is never sent.
 */
public class SystemInformation {
    private String ip;
    private String mac;
    private String id;
    private String os;
    private String version;
    /**
     * Has to be set before any request, because post signs every form with it.
     */
    private String sharedSecret;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }
}
