package org.v2u.doge.plugin.simplerpc.transport;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Adds automatic retry logic to any {@link RpcTransport} implementation.
 * Retries failed requests based on HTTP status codes or network-level exceptions.
 */
@Slf4j
public class RetryingRpcTransport implements RpcTransport {

    private final RpcTransport delegate;
    private final int maxRetries;
    private final long backoffMillis;

    /**
     * Set of HTTP status codes considered retryable.
     */
    private static final Set<Integer> RETRYABLE_STATUS_CODES = new HashSet<>(Arrays.asList(
            429, // Too Many Requests
            502, // Bad Gateway
            503, // Service Unavailable
            504  // Gateway Timeout
    ));

    /**
     * Creates a retrying transport wrapper.
     *
     * @param delegate      the underlying transport to wrap
     * @param maxRetries    maximum retry attempts
     * @param backoffMillis delay between retries in milliseconds
     */
    public RetryingRpcTransport(RpcTransport delegate, int maxRetries, long backoffMillis) {
        this.delegate = delegate;
        this.maxRetries = maxRetries;
        this.backoffMillis = backoffMillis;
    }

    @Override
    public RpcResponse send(RpcRequest request) throws Exception {
        Exception lastException = null;

        // Uses <= so there are up to maxRetries + 1 calls: maxRetries = 3 gives one first call
        // plus three retries.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                RpcResponse response = delegate.send(request);

                // On the last attempt a retryable status is returned as-is rather than thrown, so
                // the caller sees the 429/5xx response itself.
                if (!RETRYABLE_STATUS_CODES.contains(response.getStatusCode()) || attempt >= maxRetries) {
                    return response; // treat as final response
                }

                log.warn("RPC failed with status {}, retrying... ({}/{})",
                        response.getStatusCode(), attempt + 1, maxRetries);
                sleep();
            } catch (Exception e) {
                // An exception on the last attempt is not retried and leaves the loop, to be
                // rethrown below.
                lastException = e;
                if (attempt < maxRetries) {
                    log.warn("RPC network error: {}, retrying... ({}/{})",
                            e.getMessage(), attempt + 1, maxRetries);
                    sleep();
                }
            }
        }

        // With maxRetries >= 0 this is reached only when the last attempt threw.
        log.error("RPC failed after {} retries", maxRetries);
        assert lastException != null;
        throw lastException;
    }

    /**
     * Sleeps for the configured backoff interval.
     */
    private void sleep() {
        try {
            TimeUnit.MILLISECONDS.sleep(backoffMillis);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so callers can still observe the interruption.
            Thread.currentThread().interrupt();
        }
    }

}
