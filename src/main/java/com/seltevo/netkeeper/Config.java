package com.seltevo.netkeeper;

/**
 * Build settings. The defaults are those of the build that users get: the portal protocol with the
 * password form. The fields are not final so that a test or a run can pick another mode.
 */
public class Config {
    // the client's identity, sent to the portal in its SystemInformation
    public static String id = "netkeeper-android";
    public static String os = "android";
    public static String version = "3.0.0";
    public static String sharedSecret = "seltevo-portal-secret";

    // VPN gateway used when no school area is saved
    public static String vpnServerIp = "vpn.campus.example";

    // a saved redirection is only reused when its URL carries this phone's address
    public static boolean NAT_CHECK = true;
    // true: portal protocol; false: IKEv2 VPN
    public static boolean vpn_pppoe_flag = true;
    // true: the login form offers the QR code login
    public static boolean QRCODE_SWITCH = false;
    // true: the failure dialog has a log button
    public static boolean LOGSDISPLAY_SWITCH = false;
    // true: each login failure copies the log to external storage
    public static boolean LOGSAVE_SWITCH = false;
}
