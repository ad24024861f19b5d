package cz.cysalix.zahradavobraze;

/**
 * Times the hold on the delete control: the shape goes only after 3000 ms of an unbroken hold.
 */
final class HoldToDeleteGuard {
    static final long HOLD_MS = 3_000L;
    private long startedAt;
    private boolean active;

    void start(long now) { startedAt = now; active = true; }

    void cancel() { active = false; }

    boolean isActive() { return active; }

    /**
     * True only while the hold is live and has lasted the full time. A cancelled hold never
     * completes.
     */
    boolean complete(long now) { return active && now - startedAt >= HOLD_MS; }

    /**
     * The share of the hold done so far, 0..1.
     */
    float progress(long now) {
        return Math.max(0f, Math.min(1f, (now - startedAt) / (float) HOLD_MS));
    }
}
