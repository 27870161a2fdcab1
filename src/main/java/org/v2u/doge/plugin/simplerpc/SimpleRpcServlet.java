package org.v2u.doge.plugin.simplerpc;

import java.lang.reflect.Method;

import lombok.extern.slf4j.Slf4j;

import org.v2u.doge.ContentAdapter;
import org.v2u.doge.Context;
import org.v2u.doge.Doge;
import org.v2u.doge.DogeUtil;
import org.v2u.doge.servlet.ServiceServlet;

/**
 * SimpleRpcServlet
 * 为单个接口提供路由，路由格式：/rpc/接口名/方法键
 */
@Slf4j
public class SimpleRpcServlet<T extends Context> extends ServiceServlet<T> {
  
  private final Class<?> iface;
  private final Object service;
  
  public SimpleRpcServlet(Doge<T> doge, Class<?> iface, Object service) {
    super(doge);
    this.iface = iface;
    this.service = service;
    // Called after iface and service are assigned, since building the table reads iface.
    initRouteTable();
  }
  
  @Override
  public String mountPath() {
    // 使用 /* 通配符，拦截子路径
    return "/rpc/" + iface.getName() + "/*";
  }
  
  @Override
  protected String methodKey(Method method) {
    return SimpleRpcUtil.getMethodKey(method);
  }
  
  /**
   * 根据接口定义显式初始化路由表
   */
  protected void initRouteTable() {
    // getMethods also returns public methods inherited from super-interfaces, so they are routed
    // too.
    Method[] methods = iface.getMethods();
    for (Method method : methods) {
      String mappedPath = methodKey(method);
      if (mappedPath == null || mappedPath.isBlank()) {
        continue;
      }
      
      // 强制路由唯一
      if (actionMap.containsKey(mappedPath)) {
        // Two methods producing the same key abort construction instead of one silently shadowing
        // the other.
        throw new IllegalStateException(String.format("Duplicate route detected in %s: %s maps to both %s and %s", iface.getName(), mappedPath, actionMap.get(mappedPath).getName(), method.getName()));
      }
      
      // 允许访问非公共方法（接口方法都是公共的，但保持习惯一致）
      method.setAccessible(true);
      actionMap.put(mappedPath, method);
      log.debug("Mapped action: {} -> {}#{}", mappedPath, iface.getName(), method.getName());
    }
    
    if (actionMap.isEmpty()) {
      log.warn("No valid routes found for target: {}", iface.getName());
    }
  }
  
  @Override
  protected void execute(T ctx, Method method) {
    // 拿到参数类型数组
    Class<?>[] parameterTypes = method.getParameterTypes();
    
    // 获取请求 Adapter 并解码参数数组
    ContentAdapter adapter = doge.matchAdaptor(ctx.request().getContentType());
    
    try {
      // Arguments are positional: element i is decoded as parameterTypes[i].
      Object[] args = adapter.decodeValues(ctx.bytes(), parameterTypes);
      
      ctx.render(SimpleRpcResult.success(method.invoke(service, args)));
    }
    catch (Exception e) {
      // Unwraps the reflective InvocationTargetException so the error result carries the service's
      // own exception.
      Throwable re = DogeUtil.unwrapException(e);
      ctx.status(500)
         .render(SimpleRpcResult.error(500, re));
      log.warn("rpc call error", re);
    }
  }
}
