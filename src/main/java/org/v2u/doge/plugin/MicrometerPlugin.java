/*
 * Exposes Prometheus metrics for the application. At install it binds JVM and processor meters,
 * adds a filter that times every request, and serves the registry's scrape text at /metrics. Jetty
 * thread-pool and connection meters are bound later, at the STARTING stage, through a listener
 * registered during install. All meters share the one registry held by the plugin.
 */
package org.v2u.doge.plugin;

import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;
import io.micrometer.core.instrument.binder.jetty.JettyServerThreadPoolMetrics;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.time.Duration;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.v2u.doge.Doge;
import org.v2u.doge.DogePlugin;
import org.v2u.doge.DogeStage;

public class MicrometerPlugin implements DogePlugin {
  private final PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
  
  @Override
  public void install(Doge<?> doge) {
    new ClassLoaderMetrics().bindTo(registry);
    new JvmMemoryMetrics().bindTo(registry);
    new JvmGcMetrics().bindTo(registry);
    new ProcessorMetrics().bindTo(registry);
    new JvmThreadMetrics().bindTo(registry);
    
    // Pattern and method are read before the chain runs, and the timer is recorded in finally, so
    // requests that throw are still timed; status is read only after the chain has set it.
    doge.filter("/*", (ctx, next) -> {
      long start = System.nanoTime();
      // The uri tag uses the servlet mapping pattern rather than the raw path, so paths with
      // varying segments share one timer series.
      String pattern = ctx.request().getHttpServletMapping().getPattern();
      String method = ctx.method();
      try {
        next.run();
      }
      finally {
        long duration = System.nanoTime() - start;
        int status = ctx.response().getStatus();
        registry.timer("http.server.requests",
                       "uri", pattern,
                       "method", method,
                       "status", String.valueOf(status))
                .record(Duration.ofNanos(duration));
      }
    });
    
    doge.route("/metrics", ctx -> {
      // Content type of the Prometheus text exposition format, version 0.0.4.
      ctx.response().setContentType("text/plain; version=0.0.4; charset=utf-8");
      try {
        ctx.response().getWriter().write(registry.scrape());
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    
    doge.on(DogeStage.STARTING, this::starting);
  }
  
  /**
   * Reads the server's thread pool and connectors, so it is hooked to STARTING rather than run
   * directly in install.
   */
  public void starting(Doge<?> doge) {
    new JettyServerThreadPoolMetrics(doge.server().getThreadPool(), Tags.empty()).bindTo(registry);
    for (Connector connector : doge.server().getConnectors()) {
      if (connector instanceof ServerConnector) {
        ServerConnector serverConnector = (ServerConnector) connector;
        // Added as a bean on each ServerConnector so the connector feeds it connection events;
        // other connector types get no connection metrics.
        serverConnector.addBean(new JettyConnectionMetrics(registry, serverConnector));
      }
    }
  }
  
  public PrometheusMeterRegistry getRegistry() {
    return registry;
  }
}
