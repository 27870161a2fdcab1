package org.v2u.doge;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;

/**
 * One request and its response, as a route, a filter or a servlet action sees them.
 */
@Accessors(fluent = true)
public class Context {
  private final Doge<?> doge;
  @Getter
  private final HttpServletRequest request;
  @Getter
  private final HttpServletResponse response;
  
  public Context(Doge<?> doge, HttpServletRequest request, HttpServletResponse response) {
    this.doge = doge;
    this.request = request;
    this.response = response;
  }
  
  public String method() {
    return request.getMethod();
  }
  
  @SneakyThrows
  public byte[] bytes() {
    return request.getInputStream().readAllBytes();
  }
  
  public Context status(int status) {
    response.setStatus(status);
    return this;
  }
  
  /**
   * Writes obj in the type that the Accept header picks.
   */
  @SneakyThrows
  public void render(Object obj) {
    ContentAdapter adapter = doge.matchAdaptor(request.getHeader("Accept"));
    response.setContentType(adapter.preferredType());
    response.getOutputStream().write(adapter.encode(obj));
  }
}
