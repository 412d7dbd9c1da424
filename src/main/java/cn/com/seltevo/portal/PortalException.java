package cn.com.seltevo.portal;

/**
 * Thrown when the portal answers with a non-zero code. getMessage() is the portal's own text.
 */
public class PortalException extends Exception {
    private static final long serialVersionUID = 1L;

    private final PortalError portalError;

    public PortalException(PortalError portalError) {
        super(portalError.getReason());
        this.portalError = portalError;
    }

    public PortalError getPortalError() {
        return portalError;
    }
}
