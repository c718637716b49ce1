/*
 * The check is held in a ThreadLocal, so only code on the thread that called run sees it.
 */
package hu.dortetra.adminchat;

import java.util.function.BooleanSupplier;

/**
 * Binds a validity check to the current thread so that bridge work, including
 * deferred continuations created through {@link #guard}, is skipped once the
 * check no longer holds.
 */
final class BridgeOperation {
    private static final ThreadLocal<BooleanSupplier> CURRENT = new ThreadLocal<>();

    private BridgeOperation() {}

    static boolean valid() {
        var current = CURRENT.get();
        return current == null || current.getAsBoolean();
    }

    static Runnable guard(Runnable runnable) {
        var current = CURRENT.get();
        return () -> {
            // The check is captured when guard is called, not when the continuation runs, and run
            // binds it again during the call.
            if (current == null || current.getAsBoolean()) run(current, runnable);
        };
    }

    static void run(BooleanSupplier current, Runnable runnable) {
        var previous = CURRENT.get();
        CURRENT.set(current);
        try {
            if (current == null || current.getAsBoolean()) runnable.run();
        } finally {
            // Restoring the previous check lets run calls nest, and removing it when none was set
            // leaves no value on the thread.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }
}
