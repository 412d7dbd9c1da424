/*
 * An immutable portal session, as PortalManager reads it from the "session" object of an answer.
 */
package cn.com.seltevo.portal.pojo;

/**
 * A portal session. startTime is in seconds, on the portal's clock.
 */
public class Session {
    private final String id;
    /**
     * Null when the answer had no "context". This is the key that PortalManager.find looks
     * sessions up by.
     */
    private final String context;
    private final long startTime;

    public Session(String id, String context, long startTime) {
        this.id = id;
        this.context = context;
        this.startTime = startTime;
    }

    public String getId() {
        return id;
    }

    public String getContext() {
        return context;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return "Session{id=" + id + ", context=" + context + ", startTime=" + startTime + "}";
    }
}
