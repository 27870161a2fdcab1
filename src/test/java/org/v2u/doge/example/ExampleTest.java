/*
 * Starts the example once, on a free port, for all tests and checks it over real HTTP. The tests
 * cover JSON rendering and error statuses of actions and routes, the controller construction
 * rules, rpc calls over JSON and Fory, an rpc exception surfacing at the caller, and the metrics
 * output. doge and base are static, shared state set in start before any test runs.
 */
package org.v2u.doge.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.v2u.doge.Context;
import org.v2u.doge.Doge;
import org.v2u.doge.adapter.ForyAdapter;
import org.v2u.doge.adapter.JsonAdapter;
import org.v2u.doge.plugin.simplerpc.SimpleRpcClient;
import org.v2u.doge.plugin.simplerpc.SimpleRpcException;
import org.v2u.doge.servlet.ControllerServlet;

class ExampleTest {
  private static final HttpClient HTTP = HttpClient.newHttpClient();
  private static Doge<Context> doge;
  private static String base;
  
  public static class DuplicateController {
    public void list(Context ctx) {
    }
    
    public void actionList(Context ctx) {
    }
  }
  
  @BeforeAll
  static void start() {
    doge = Example.create(0);
    // Added before start, the throwing route exercises serve's catch: the status is still 200,
    // which is below 400, so the client gets 500.
    doge.route("/boom", ctx -> {
      throw new IllegalStateException("boom");
    });
    doge.start();
    base = "http://localhost:" + ((ServerConnector) doge.server().getConnectors()[0]).getLocalPort();
  }
  
  @AfterAll
  static void stop() {
    doge.stop();
  }
  
  private static HttpResponse<String> get(String path) throws Exception {
    return HTTP.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
  }
  
  @Test
  void actionAnswersJsonAndFailuresKeepTheirStatus() throws Exception {
    HttpResponse<String> greet = get("/hello/greet?name=bob");
    assertEquals(200, greet.statusCode());
    assertEquals("application/json", greet.headers().firstValue("Content-Type").orElse(null));
    assertEquals("{\"greeting\":\"hello bob\"}", greet.body());
    // An unknown action answers 404, while /boom had no error status set and gets 500.
    assertEquals(404, get("/hello/nope").statusCode());
    assertEquals(500, get("/boom").statusCode());
  }
  
  @Test
  void controllerRules() {
    // actionList and list would both serve as list, just as actionPing serves /hello/ping, so the
    // constructor rejects the pair.
    assertThrows(IllegalStateException.class, () -> new ControllerServlet<>(doge, new DuplicateController(), "org.v2u.doge"));
    assertThrows(RuntimeException.class, () -> new ControllerServlet<>(doge, new Example.HelloController(), "org.other"));
  }
  
  @Test
  void rpcOverJsonAndFory() {
    SimpleRpcClient client = new SimpleRpcClient(5000);
    assertEquals(5, client.create(Calculator.class, base, new JsonAdapter()).add(2, 3));
    // A trailing slash on base plus the Fory adapter must still reach the same method, giving 3 +
    // 4 = 7.
    assertEquals(7, client.create(Calculator.class, base + "/", new ForyAdapter(false)).add(3, 4));
  }
  
  @Test
  void rpcMethodThatThrowsReachesTheCaller() {
    Calculator calculator = new SimpleRpcClient(5000).create(Calculator.class, base, new JsonAdapter());
    SimpleRpcException e = assertThrows(SimpleRpcException.class, () -> calculator.divide(1, 0));
    // The server-side ArithmeticException arrives as code 500, with its message kept.
    assertEquals(500, e.getCode());
    assertTrue(e.getMessage().contains("/ by zero"), e.getMessage());
  }
  
  @Test
  void metricsTimeRequestsByRouteAndStatusAndShowJettyMeters() throws Exception {
    get("/hello/ping");
    get("/hello/missing");
    String metrics = get("/metrics").body();
    assertTrue(metrics.contains("http_server_requests_seconds_count{method=\"GET\",status=\"200\",uri=\"/hello/*\",}"), metrics);
    assertTrue(metrics.contains("http_server_requests_seconds_count{method=\"GET\",status=\"404\",uri=\"/hello/*\",}"), metrics);
    assertFalse(metrics.contains("/hello/missing"), metrics);
    // Jetty thread-pool and connection meters are exported as well.
    assertTrue(metrics.contains("jetty_threads_current"), metrics);
    assertTrue(metrics.contains("jetty_connections_messages_in_messages_total"), metrics);
  }
}
