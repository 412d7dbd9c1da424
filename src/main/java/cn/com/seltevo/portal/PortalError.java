package cn.com.seltevo.portal;

/**
 * A refusal from the portal: its numeric code and its own text.
 */
public class PortalError {
    private final int value;
    private final String reason;

    public PortalError(int value, String reason) {
        this.value = value;
        this.reason = reason;
    }

    public int getValue() {
        return value;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "PortalError{code=" + value + ", reason=" + reason + "}";
    }
}
