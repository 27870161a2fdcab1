package org.v2u.doge;

import java.lang.reflect.Type;

/**
 * Encodes and decodes request and response bodies of one content type.
 */
public interface ContentAdapter {
  boolean supports(String contentType);
  
  String preferredType();
  
  byte[] encode(Object obj) throws Exception;
  
  <T> T decode(byte[] data, Class<T> clazz) throws Exception;
  
  <T> T decode(byte[] data, Type targetType) throws Exception;
  
  Object[] decodeValues(byte[] data, Class<?>[] targetTypes) throws Exception;
}
