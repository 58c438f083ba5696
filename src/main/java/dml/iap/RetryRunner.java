/*
 * Schedules retries on the main thread with exponential backoff; the attempt count grows with each
 * run call until resetAttempt sets it back to zero.
 */
package dml.iap;

import android.os.Handler;
import android.os.Looper;

public class RetryRunner {
    private int attempt = 0;

    private final int retryDelay;
    private final int maxRetryDelay;

    public RetryRunner(int retryDelay, int maxRetryDelay) {
        this.retryDelay = retryDelay;
        this.maxRetryDelay = maxRetryDelay;
    }

    public void run(RetryAction retry) {
        // With retryDelay 1000 and maxRetryDelay 180000, attempts 0 to 7 wait 1000 to 128000 ms,
        // and attempt 8 and later wait 180000.
        long delayMillis = (long) Math.min(Math.pow(2, attempt) * retryDelay, maxRetryDelay);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                retry.onAction();
            }
        }, delayMillis);

        // Incremented after scheduling, so the first call uses the base delay.
        ++attempt;
    }

    public void resetAttempt() {
        attempt = 0;
    }
}
