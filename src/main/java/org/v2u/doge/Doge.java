package org.v2u.doge;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.v2u.doge.adapter.JsonAdapter;
import org.v2u.doge.servlet.ServiceServlet;

/**
 * A Jetty server on one port, with the servlets, routes, filters, adapters and plugins of an application.
 *
 * @param <T> the context type that each request gets
 */
@Slf4j
public class Doge<T extends Context> {
  
  public interface ContextFactory<T extends Context> {
    T create(Doge<T> doge, HttpServletRequest request, HttpServletResponse response);
  }
  
  private interface Handler {
    void handle(HttpServletRequest request, HttpServletResponse response) throws Exception;
  }
  
  private final Server server;
  private final ServletContextHandler handler = new ServletContextHandler();
  private final ContextFactory<T> contextFactory;
  private final List<ContentAdapter> adapters = new ArrayList<>(List.of(new JsonAdapter()));
  private final Map<DogeStage, List<Consumer<Doge<T>>>> listeners = new EnumMap<>(DogeStage.class);
  
  /**
   * @param port           the port to listen on, 0 for any free port
   * @param contextFactory makes the context of each request, such as {@code Context::new}
   */
  public Doge(int port, ContextFactory<T> contextFactory) {
    this.server = new Server(port);
    this.contextFactory = contextFactory;
    server.setHandler(handler);
  }
  
  public Server server() {
    return server;
  }
  
  public Doge<T> install(DogePlugin plugin) {
    plugin.install(this);
    return this;
  }
  
  public void on(DogeStage stage, Consumer<Doge<T>> listener) {
    listeners.computeIfAbsent(stage, s -> new ArrayList<>()).add(listener);
  }
  
  @SneakyThrows
  public void start() {
    listeners.getOrDefault(DogeStage.STARTING, List.of()).forEach(listener -> listener.accept(this));
    server.start();
  }
  
  @SneakyThrows
  public void stop() {
    server.stop();
  }
  
  public void addAdapter(ContentAdapter adapter) {
    adapters.add(adapter);
  }
  
  /**
   * The first adapter that supports type, else the JSON adapter.
   */
  public ContentAdapter matchAdaptor(String type) {
    return adapters.stream()
        .filter(adapter -> type != null && adapter.supports(type))
        .findFirst()
        .orElse(adapters.get(0));
  }
  
  public T createContext(HttpServletRequest request, HttpServletResponse response) {
    return contextFactory.create(this, request, response);
  }
  
  public void mount(ServiceServlet<?> servlet) {
    serve(servlet.mountPath(), servlet::service);
  }
  
  public void route(String path, Consumer<T> route) {
    serve(path, (request, response) -> route.accept(createContext(request, response)));
  }
  
  /**
   * Adds a filter around the servlets and routes under path; it calls next to go on.
   */
  public void filter(String path, BiConsumer<T, Runnable> filter) {
    Filter servletFilter = (request, response, chain) -> filter.accept(
        createContext((HttpServletRequest) request, (HttpServletResponse) response),
        () -> next(chain, request, response));
    handler.addFilter(new FilterHolder(servletFilter), path, EnumSet.of(DispatcherType.REQUEST));
  }
  
  @SneakyThrows
  private static void next(FilterChain chain, ServletRequest request, ServletResponse response) {
    chain.doFilter(request, response);
  }
  
  /**
   * Maps target at path. A failure keeps the error status already set, else answers 500, so that
   * the filters see the status that the client gets.
   */
  private void serve(String path, Handler target) {
    handler.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void service(HttpServletRequest request, HttpServletResponse response) {
        try {
          target.handle(request, response);
        }
        catch (Exception e) {
          log.warn("request failed: {}", request.getRequestURI(), e);
          response.setStatus(response.getStatus() >= 400 ? response.getStatus() : 500);
        }
      }
    }), path);
  }
}
