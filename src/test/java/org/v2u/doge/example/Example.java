/*
 * Builds the demo application: a Doge that gives each request a plain Context, with the Fory,
 * Micrometer and simple rpc plugins installed and a controller servlet for HelloController
 * mounted. create only configures and does not start, so tests can pass port 0 and add routes
 * first. main starts the server and then blocks.
 */
package org.v2u.doge.example;

import java.util.Map;

import org.v2u.doge.Context;
import org.v2u.doge.Doge;
import org.v2u.doge.plugin.ForyPlugin;
import org.v2u.doge.plugin.MicrometerPlugin;
import org.v2u.doge.plugin.simplerpc.SimpleRpcPlugin;
import org.v2u.doge.servlet.ControllerServlet;

/**
 * Serves /hello/greet?name=..., /hello/ping, the Calculator over rpc and /metrics.
 */
public class Example {
  
  public static class HelloController {
    public void greet(Context ctx) {
      String name = ctx.request().getParameter("name");
      // With no Accept header, render falls back to the first adapter, JSON, so /hello/greet
      // answers {"greeting":"hello doge"}.
      ctx.render(Map.of("greeting", "hello " + (name == null ? "doge" : name)));
    }
    
    public void actionPing(Context ctx) {
      ctx.render("pong");
    }
  }
  
  public static Doge<Context> create(int port) {
    Doge<Context> doge = new Doge<>(port, Context::new);
    doge.install(new ForyPlugin(false))
        .install(new MicrometerPlugin())
        .install(new SimpleRpcPlugin().register(Calculator.class, new Calculator() {
          @Override
          public int add(int a, int b) {
            return a + b;
          }
          
          @Override
          public int divide(int a, int b) {
            // Integer division by zero throws ArithmeticException, which ExampleTest expects to
            // reach the client as a 500 carrying "/ by zero".
            return a / b;
          }
        }));
    doge.mount(new ControllerServlet<>(doge, new HelloController(), "org.v2u.doge.example"));
    return doge;
  }
  
  public static void main(String[] args) throws Exception {
    Doge<Context> doge = create(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    doge.start();
    // join blocks main until the server stops.
    doge.server().join();
  }
}
