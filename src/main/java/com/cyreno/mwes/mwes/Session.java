/*
 * Tracks a time-limited session as a random UUID id plus its start time. start() opens a new
 * session only when none is active, and getId() returns null once sessionLength milliseconds have
 * passed since start. Expiry is checked on each call rather than by a timer.
 */
package com.cyreno.mwes.mwes;

import java.util.UUID;

@SuppressWarnings({"WeakerAccess"})
public class Session {

    public static final long DEFAULT_SESSION_LENGTH = 30 * 60 * 1000; // 30 minutes
    private String id = null;
    private Long startedAt = null;

    private final long sessionLength;

    public Session(long sessionLength) {
        this.sessionLength = sessionLength;
    }

    public Session() {
        this(DEFAULT_SESSION_LENGTH);
    }

    public synchronized void start() {
        // A new session begins when there is none or the previous one has expired.
        if (!isActiveSession()) {
            id = UUID.randomUUID().toString();
            startedAt = System.currentTimeMillis();
        }
    }

    @SuppressWarnings("unused")
    public synchronized void finish() {

    }

    public synchronized String getId() {
        return isActiveSession() ? id : null;
    }

    // Replaces only the id; startedAt is kept, so the expiry time stays the same.
    public synchronized void resetId() {
        id = UUID.randomUUID().toString();
    }

    public boolean isActiveSession() {
        return (startedAt != null) && (id != null) &&
                ((System.currentTimeMillis() - startedAt) < sessionLength);
    }

    protected void terminateSession() {
        id = null;
        startedAt = null;
    }
}
