package cn.com.seltevo.portal.pojo;

/**
 * A session with the portal's time of the answer, in seconds, so that createdAt() minus the
 * session's start time is the time online by the portal's own clock.
 */
public class SessionResponse {
    private final Session session;
    private final long createdAt;

    public SessionResponse(Session session, long createdAt) {
        this.session = session;
        this.createdAt = createdAt;
    }

    public Session getSession() {
        return session;
    }

    public long createdAt() {
        return createdAt;
    }
}
