package cn.com.seltevo.portal;

/**
 * The portal's answer to a version check.
 */
public class AppUpdate {
    private final String latest;
    private final boolean upToDate;

    public AppUpdate(String latest, boolean upToDate) {
        this.latest = latest;
        this.upToDate = upToDate;
    }

    /**
     * True when the installed app is current, so there is nothing to update.
     */
    public boolean isUpToDate() {
        return upToDate;
    }

    @Override
    public String toString() {
        return "AppUpdate{latest=" + latest + ", upToDate=" + upToDate + "}";
    }
}
