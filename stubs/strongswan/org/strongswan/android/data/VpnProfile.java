/*
 * Stand-in for strongSwan's org.strongswan.android.data.VpnProfile.
 * Does: holds the profile values the app sets (id, name, user name, password, gateway,
 * VPN type, certificate aliases, MTU, port, split tunneling) with plain getters/setters.
 * Does not: validate anything, copy or compare profiles, or carry any other strongSwan field.
 */
package org.strongswan.android.data;

/**
 * Holds each value exactly as its setter receives it and returns it unchanged from the matching
 * getter; the id starts at -1, and every other field, including the Integer MTU, port and
 * split-tunneling values, stays null until set.
 */
public class VpnProfile {
    private long mId = -1;
    private String mName;
    private String mUsername;
    private String mPassword;
    private String mGateway;
    private VpnType mVpnType;
    private String mCertificateAlias;
    private String mUserCertificateAlias;
    private Integer mMTU;
    private Integer mPort;
    private Integer mSplitTunneling;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public VpnType getVpnType() {
        return mVpnType;
    }

    public void setVpnType(VpnType vpnType) {
        mVpnType = vpnType;
    }

    public String getCertificateAlias() {
        return mCertificateAlias;
    }

    public void setCertificateAlias(String alias) {
        mCertificateAlias = alias;
    }

    public String getUserCertificateAlias() {
        return mUserCertificateAlias;
    }

    public void setUserCertificateAlias(String alias) {
        mUserCertificateAlias = alias;
    }

    public Integer getMTU() {
        return mMTU;
    }

    public void setMTU(Integer mtu) {
        mMTU = mtu;
    }

    public Integer getPort() {
        return mPort;
    }

    public void setPort(Integer port) {
        mPort = port;
    }

    public Integer getSplitTunneling() {
        return mSplitTunneling;
    }

    public void setSplitTunneling(Integer splitTunneling) {
        mSplitTunneling = splitTunneling;
    }
}
