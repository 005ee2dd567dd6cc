package net.renvezo.simejiclean;

final class StartupGuard {
    private StartupGuard() {
    }

    // Both marks within 10 s of each other, and the process started less than 2 min ago.
    static boolean recent(long killMarkAt, long anrMarkAt, long startedAt, long now) {
        return killMarkAt > 0 && anrMarkAt > 0 && Math.abs(killMarkAt - anrMarkAt) < 10_000
                && startedAt >= 0 && now >= startedAt && now - startedAt < 120_000;
    }

    static State next(int crashes, boolean wasBlocked, boolean startupEnabled,
                      boolean hasRapidAnr, boolean startedRecently) {
        if (!startupEnabled) {
            return new State(0, false);
        }
        // A blocked state persists at 3 until startup is disabled.
        if (wasBlocked) {
            return new State(3, true);
        }
        // Crashes are clamped to 0..3 before adding one, so 5 gives 3 and -2 gives 1; a start
        // without a recent rapid ANR resets to 0.
        int updated = hasRapidAnr && startedRecently
                ? Math.min(3, Math.max(0, Math.min(3, crashes)) + 1)
                : 0;
        return new State(updated, updated >= 3);
    }

    record State(int crashes, boolean blocked) {
    }
}
