/*
 * Collects interface-to-implementation registrations and, at the STARTING stage, mounts one
 * SimpleRpcServlet per registered interface. Only registrations made before STARTING are mounted.
 */
package org.v2u.doge.plugin.simplerpc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.v2u.doge.Doge;
import org.v2u.doge.DogePlugin;
import org.v2u.doge.DogeStage;

/**
 * SimpleRpcPlugin：启动时为已注册的接口挂载 SimpleRpcServlet
 */
@Slf4j
public class SimpleRpcPlugin implements DogePlugin {
  
  // 注册表
  protected final Map<Class<?>, Object> store = new ConcurrentHashMap<>();
  
  public <I> SimpleRpcPlugin register(Class<I> iface, I impl) {
    // Registering the same interface again replaces the earlier implementation.
    store.put(iface, impl);
    return this;
  }
  
  @Override
  public void install(Doge<?> doge) {
    doge.on(DogeStage.STARTING, this::starting);
  }
  
  
  /**
   * Runs from the STARTING listener added in install; each entry gets its own servlet.
   */
  public void starting(Doge<?> doge) {
    for (Map.Entry<Class<?>, Object> entry : store.entrySet()) {
      doge.mount(new SimpleRpcServlet<>(doge, entry.getKey(), entry.getValue()));
    }
  }
}
