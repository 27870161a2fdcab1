/*
 * Shared helpers: one Jackson mapper configured once in a static block, first-letter lowercasing,
 * URL path normalization, and unwrapping of reflection and future exception wrappers.
 */
package org.v2u.doge;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;

public class DogeUtil {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  
  static {
    // Every user of objectMapper() shares these settings: a lone JSON value can bind to an array
    // or collection, and unknown properties are ignored rather than failing.
    MAPPER.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
    MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
  }
  
  public static ObjectMapper objectMapper() {
    return MAPPER;
  }
  
  public static String lowerFirst(String value) {
    if (null == value) {
      return null;
    }
    if (!value.isEmpty()) {
      char firstChar = value.charAt(0);
      if (Character.isUpperCase(firstChar)) {
        return Character.toLowerCase(firstChar) + (value.length() > 1 ? value.substring(1) : "");
      }
    }
    return value;
  }
  
  public static String normalizePath(String path) {
    if (path == null || path.isBlank()) {
      return "/";
    }
    // Outer slashes are stripped and inner runs collapsed before one leading slash is added, e.g.
    // "//a//b/" becomes "a//b/", then "a//b", then "a/b", giving "/a/b"; "///" reduces to "" and
    // gives "/".
    return "/" + path.replaceFirst("^/+", "").replaceFirst("/+$", "").replaceAll("/{2,}", "/");
  }
  
  public static Throwable unwrapException(Throwable e) {
    // Recursion peels nested wrappers until a different type is reached; a wrapper with no cause
    // yields null.
    if (e instanceof InvocationTargetException || e instanceof ExecutionException) {
      return unwrapException(e.getCause());
    }
    return e;
  }
}
