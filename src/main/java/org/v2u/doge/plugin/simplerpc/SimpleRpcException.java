/*
 * Unchecked exception carrying a numeric status code alongside its message.
 */
package org.v2u.doge.plugin.simplerpc;

import lombok.Getter;

/**
 * SimpleRpc 业务异常
 */
@Getter
public class SimpleRpcException extends RuntimeException {
  private int code;
  
  public SimpleRpcException(int code, String message) {
    super(message);
    this.code = code;
  }
}
