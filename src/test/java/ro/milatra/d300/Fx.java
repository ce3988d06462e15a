/*
 * Test support that several test classes share through static calls. start guards Platform.startup
 * with a synchronized flag, because a second startup call throws. call posts the task to the
 * JavaFX thread and blocks the test thread until it finishes. A task's exception comes back
 * wrapped in an ExecutionException, and after 30 seconds the wait ends with a TimeoutException.
 */
package ro.milatra.d300;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Starts the JavaFX toolkit once and runs test code on its thread. */
final class Fx {

    private static boolean started;

    private Fx() {
    }

    static synchronized void start() {
        if (!started) {
            Platform.startup(() -> { });
            // Keeps the toolkit alive after a test hides its last window, so later runLater calls
            // still run.
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    static <T> T call(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }
}
