package org.v2u.doge.plugin.simplerpc;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The answer to an rpc call: status 200 with the method's value, or an error status with its message.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class SimpleRpcResult<T> {
  private int status;
  private String message;
  private T data;
  
  public static <T> SimpleRpcResult<T> success(T data) {
    return new SimpleRpcResult<>(200, null, data);
  }
  
  public static <T> SimpleRpcResult<T> error(int status, Throwable e) {
    return new SimpleRpcResult<>(status, e.getMessage(), null);
  }
}
