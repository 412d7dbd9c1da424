/*
 * Holds the username and password that PortalManager.connect sends as the "username" and
 * "password" form fields.
 */
package cn.com.seltevo.portal.client.support;

public class UserCredentials {
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
