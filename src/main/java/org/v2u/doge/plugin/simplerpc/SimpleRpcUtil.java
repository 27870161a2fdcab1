package org.v2u.doge.plugin.simplerpc;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class SimpleRpcUtil {
  
  /**
   * The route key of a method, shared by server and client: name and parameter count, e.g. add_2.
   */
  public static String getMethodKey(Method method) {
    return method.getName() + "_" + method.getParameterCount();
  }
  
  /**
   * The type raw&lt;args&gt;, e.g. SimpleRpcResult&lt;List&lt;String&gt;&gt;.
   */
  public static ParameterizedType parameterize(Class<?> raw, Type... args) {
    return new ParameterizedType() {
      @Override
      public Type[] getActualTypeArguments() {
        return args.clone();
      }
      
      @Override
      public Type getRawType() {
        return raw;
      }
      
      @Override
      public Type getOwnerType() {
        return raw.getDeclaringClass();
      }
    };
  }
}
