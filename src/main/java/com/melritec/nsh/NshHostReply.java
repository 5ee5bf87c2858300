/*
 * Wraps a native call handle that can be answered once: take swaps it to 0 under the lock, so only
 * the first resolve or reject sends a reply and later calls do nothing. An unanswered handle is
 * freed in finalize.
 */
package com.melritec.nsh;

/**
 * One-shot reply to one host call. */
public final class NshHostReply {
    private long call;

    NshHostReply(long call) {
        this.call = call;
    }

    private synchronized long take() {
        long value = call;
        call = 0;
        return value;
    }

    /**
     * True once the handle has been taken, or when it was 0 from the start.
     */
    public synchronized boolean isPost() {
        return call == 0;
    }

    public void resolve(Object value) {
        long active = take();
        if (active != 0) {
            // A null value sends a null payload; anything else is sent as JSON.
            Native.hostReply(active, value == null ? null : Json.stringify(value), null);
        }
    }

    public void reject(String message) {
        long active = take();
        if (active != 0) {
            // A null message becomes "" so a rejection always carries an error string.
            Native.hostReply(active, null, message == null ? "" : message);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            long active = take();
            if (active != 0) {
                Native.hostCallFree(active);
            }
        } finally {
            super.finalize();
        }
    }
}
