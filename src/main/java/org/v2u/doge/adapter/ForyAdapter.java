/*
 * Content adapter that serializes through Apache Fory in Java mode, using one thread-safe instance
 * built in the constructor. It claims any content type containing "fory" or "x-fury" and
 * advertises application/x-fory. The object's runtime type travels inside the Fory payload, so
 * decoding does not consult the target types it is given.
 */
package org.v2u.doge.adapter;

import java.lang.reflect.Type;

import lombok.Getter;

import org.apache.fory.Fory;
import org.apache.fory.ThreadSafeFory;
import org.apache.fory.config.Language;
import org.v2u.doge.ContentAdapter;

@Getter
public class ForyAdapter implements ContentAdapter {
  private final ThreadSafeFory fory;
  
  public ForyAdapter(boolean requireClassRegistration) {
    fory = Fory.builder()
        .withLanguage(Language.JAVA)
        .requireClassRegistration(requireClassRegistration)
        .buildThreadSafeFory();
  }
  
  @Override
  public boolean supports(String contentType) {
    return contentType != null && (contentType.contains("fory") || contentType.contains("x-fury"));
  }
  
  @Override
  public String preferredType() {
    return "application/x-fory";
  }
  
  @Override
  public byte[] encode(Object obj) throws Exception {
    // Null encodes as an empty array, and the decode methods turn empty or null data back into
    // null, so null round-trips.
    if (obj == null) return new byte[0];
    return fory.serialize(obj);
  }
  
  @Override
  public <T> T decode(byte[] data, Class<T> clazz) throws Exception {
    if (data == null || data.length == 0) return null;
    // clazz is not used; the result's type comes from the payload, and the unchecked cast means a
    // mismatch only surfaces where the caller uses the value.
    return (T) fory.deserialize(data);
  }
  
  @Override
  public <T> T decode(byte[] data, Type targetType) throws Exception {
    if (data == null || data.length == 0) return null;
    return (T) fory.deserialize(data);
  }
  
  @Override
  public Object[] decodeValues(byte[] data, Class<?>[] targetTypes) throws Exception {
    // targetTypes is not consulted; each element keeps the type it was serialized with.
    return (Object[]) fory.deserialize(data); // 约定调用方序列化为 Object[]
  }
}
