package tech.tormevex.nexus;

/**
 * Tracks the ringing acknowledgement of the current call so that only one is
 * in flight at a time and none is repeated after a successful delivery.
 */
final class RingingAcknowledgement {
    private String call = ""; private boolean pending = false; private boolean delivered = false;
    /**
     * Returns true only when the caller should send. A new id clears the old call's state.
     */
    boolean begin(String id) {
        if (id == null || id.isEmpty()) return false;
        if (!id.equals(call)) { call = id; pending = false; delivered = false; }
        if (!pending && !delivered) { pending = true; return true; }
        return false;
    }
    /**
     * Ignores results for earlier calls. A failure allows another try.
     */
    void complete(String id, boolean success) {
        if (!call.equals(id)) return;
        pending = false; delivered = success;
    }
}
