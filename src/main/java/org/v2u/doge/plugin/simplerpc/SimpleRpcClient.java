/*
 * Builds JDK dynamic proxies that turn interface calls into HTTP POST requests. Each call resolves
 * a URL from the base URL plus the route strategy, encodes all arguments as one array with the
 * given ContentAdapter, and sends it through the pluggable RpcTransport with the configured
 * timeout. The reply is decoded as a SimpleRpcResult wrapping the method's generic return type; a
 * non-200 status becomes a SimpleRpcException, otherwise the wrapped data is returned. A trace id
 * is taken from the MDC or generated per call and sent as X-Trace-Id.
 */
package org.v2u.doge.plugin.simplerpc;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.slf4j.MDC;
import org.v2u.doge.ContentAdapter;
import org.v2u.doge.plugin.simplerpc.transport.JdkRpcTransport;
import org.v2u.doge.plugin.simplerpc.transport.RpcRequest;
import org.v2u.doge.plugin.simplerpc.transport.RpcResponse;
import org.v2u.doge.plugin.simplerpc.transport.RpcTransport;

/**
 * SimpleRpc 客户端辅助类
 * 支持自定义路由策略与底层传输协议
 */
@Getter
@Setter
@Accessors(chain = true, fluent = true)
public class SimpleRpcClient {
  
  /**
   * 默认路由策略: /rpc/接口名/方法键
   */
  private BiFunction<Class<?>, Method, String> routeStrategy = this::defaultRouteStrategy;
  
  /**
   * 默认传输实现: JdkRpcTransport
   */
  private RpcTransport transport = new JdkRpcTransport();
  
  /**
   * 超时时间(ms).
   */
  private int timeoutMillis;
  
  /**
   * The timeout is copied into every RpcRequest; routeStrategy and transport keep their defaults
   * unless replaced with the chained fluent setters before create is called.
   */
  public SimpleRpcClient(int timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
  }
  
  private String defaultRouteStrategy(Class<?> iface, Method method) {
    return "/rpc/" + iface.getName() + "/" + SimpleRpcUtil.getMethodKey(method);
  }
  
  public <T> T create(Class<T> iface, String baseUrl, ContentAdapter adapter) {
    return (T) Proxy.newProxyInstance(
        iface.getClassLoader(),
        new Class[]{iface},
        (proxy, method, args) -> {
          // Object methods are answered locally so they never trigger a remote call; identity
          // equality and hash stand in for the remote object.
          if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
              case "toString":
                return "SimpleRpcProxy[" + iface.getName() + "]@" + Integer.toHexString(System.identityHashCode(proxy));
              case "hashCode":
                return System.identityHashCode(proxy);
              case "equals":
                return proxy == args[0];
              default:
                return method.invoke(proxy, args);
            }
          }
          
          String traceId = MDC.get("traceId");
          // Only a trace id generated here is removed afterwards, so a caller's existing MDC value
          // survives the call.
          boolean ownTraceId = traceId == null || traceId.isBlank();
          if (ownTraceId) {
            traceId = UUID.randomUUID().toString().replace("-", "");
            MDC.put("traceId", traceId);
          }
          
          // Use custom route strategy
          String url = baseUrl.replaceFirst("/+$", "") + routeStrategy.apply(iface, method);
          // A no-argument call passes null args, which is sent as an empty array so the server
          // always decodes an array.
          byte[] requestBody = adapter.encode(args == null ? new Object[0] : args);
          
          Map<String, String> headers = new HashMap<>();
          headers.put("Content-Type", adapter.preferredType());
          headers.put("Accept", adapter.preferredType());
          headers.put("X-Trace-Id", traceId);
          
          RpcRequest rpcReq = RpcRequest.builder()
              .url(url)
              .method("POST")
              .body(requestBody)
              .headers(headers)
              .timeoutMillis(timeoutMillis)
              .build();
          
          RpcResponse rpcResp;
          try {
            // Use custom transport
            rpcResp = transport.send(rpcReq);
          }
          catch (Exception e) {
            // Transport failures become code 500 carrying only the original message.
            throw new SimpleRpcException(500, "Transport Error: " + e.getMessage());
          }
          finally {
            // The MDC is cleared right after sending, before the response is decoded.
            if (ownTraceId) {
              MDC.remove("traceId");
            }
          }
          
          // Unpack result
          Type rpcResultType = SimpleRpcUtil.parameterize(SimpleRpcResult.class, method.getGenericReturnType());
          
          // Use the adapter to decode
          SimpleRpcResult<?> simpleRpcResult = adapter.decode(rpcResp.getBody(), rpcResultType);
          
          // Any status other than 200 is treated as failure and reported with the server's code
          // and message.
          if (simpleRpcResult.getStatus() != 200) {
            throw new SimpleRpcException(simpleRpcResult.getStatus(), "SimpleRpc Error: " + simpleRpcResult.getMessage());
          }
          
          return simpleRpcResult.getData();
        });
  }
}
