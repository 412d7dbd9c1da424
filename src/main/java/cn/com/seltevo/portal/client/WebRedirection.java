package cn.com.seltevo.portal.client;

/**
 * The gateway's redirect: the full Location it sent and the portal Scheme read from it.
 */
public class WebRedirection {
    private final Scheme scheme;
    private final String webRedirectUrl;

    public WebRedirection(Scheme scheme, String webRedirectUrl) {
        this.scheme = scheme;
        this.webRedirectUrl = webRedirectUrl;
    }

    public Scheme getScheme() {
        return scheme;
    }

    public String getWebRedirectUrl() {
        return webRedirectUrl;
    }

    @Override
    public String toString() {
        return "WebRedirection{scheme=" + scheme + ", webRedirectUrl=" + webRedirectUrl + "}";
    }
}
