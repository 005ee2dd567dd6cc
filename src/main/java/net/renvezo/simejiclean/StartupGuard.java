package net.renvezo.simejiclean;

final class StartupGuard {
    private StartupGuard() {
    }

    // Both boot times within 10 s of each other, and the process started less than 2 min ago.
    static boolean recent(long recordedBoot, long currentBoot, long startedAt, long now) {
        return recordedBoot > 0 && currentBoot > 0 && Math.abs(recordedBoot - currentBoot) < 10_000
                && startedAt >= 0 && now >= startedAt && now - startedAt < 120_000;
    }

    static State next(int crashes, boolean wasBlocked, boolean sameEpoch,
                      boolean startedRecently, boolean crashed) {
        if (!sameEpoch) {
            return new State(0, false);
        }
        // A blocked state persists at 3 until the configuration epoch changes.
        if (wasBlocked) {
            return new State(3, true);
        }
        // Crashes are clamped to 0..3 before adding one, so 5 gives 3 and -2 gives 1; a start
        // that did not follow a recent crash resets to 0.
        int updated = startedRecently && crashed
                ? Math.min(3, Math.max(0, Math.min(3, crashes)) + 1)
                : 0;
        return new State(updated, updated >= 3);
    }

    record State(int crashes, boolean blocked) {
    }
}
