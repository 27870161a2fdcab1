/*
 * Checks RetryingRpcTransport against stub transports that count their calls. A retryable status
 * is retried up to the limit given as the second argument. Another status stops at once. A thrown
 * exception is rethrown after the retries run out.
 */
package org.v2u.doge.plugin.simplerpc.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryingRpcTransportTest {
  private final RpcRequest request = new RpcRequest();
  private final AtomicInteger calls = new AtomicInteger();
  
  private RpcResponse answer(int status) {
    calls.incrementAndGet();
    return new RpcResponse(status, null, null);
  }
  
  @Test
  void retriesRetryableStatusUntilAnAnswerIsFinal() throws Exception {
    // The stub reads calls before answer increments it: 0 and 1 give 503 and 2 gives 200, so calls
    // ends at 3.
    RpcTransport recovering = new RetryingRpcTransport(req -> answer(calls.get() < 2 ? 503 : 200), 3, 1);
    assertEquals(200, recovering.send(request).getStatusCode());
    assertEquals(3, calls.get());
    
    calls.set(0);
    // 500 comes back after a single call, so it is not retried.
    assertEquals(500, new RetryingRpcTransport(req -> answer(500), 3, 1).send(request).getStatusCode());
    assertEquals(1, calls.get());
  }
  
  @Test
  void givesUpAfterMaxRetries() throws Exception {
    // A limit of 2 means one try plus two retries, three calls in all, and the last 429 is
    // returned.
    assertEquals(429, new RetryingRpcTransport(req -> answer(429), 2, 1).send(request).getStatusCode());
    assertEquals(3, calls.get());
    
    calls.set(0);
    IOException failure = new IOException("refused");
    RpcTransport failing = new RetryingRpcTransport(req -> {
      answer(0);
      throw failure;
    }, 2, 1);
    // The same IOException instance comes out, unwrapped.
    assertSame(failure, assertThrows(IOException.class, () -> failing.send(request)));
    assertEquals(3, calls.get());
  }
}
