/*
 * Stand-in for the host platform's RequestContext: the request's current user, which the start
 * sets.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    private final String traceId = UUID.randomUUID().toString();

    /** The id that ties the log lines of one request together. */
    public String getTraceId() {
        return traceId;
    }
}
