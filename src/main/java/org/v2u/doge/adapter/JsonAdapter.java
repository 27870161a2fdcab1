/*
 * JSON content adapter built on the shared DogeUtil mapper, so its lenient array and
 * unknown-property settings apply here. Content types match by substring, so "application/json;
 * charset=utf-8" is accepted.
 */
package org.v2u.doge.adapter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Type;

import org.v2u.doge.ContentAdapter;
import org.v2u.doge.DogeUtil;

public class JsonAdapter implements ContentAdapter {
  private final ObjectMapper mapper = DogeUtil.objectMapper();
  
  @Override
  public boolean supports(String contentType) {
    return contentType.contains(preferredType());
  }
  
  @Override
  public String preferredType() {
    return "application/json";
  }
  
  @Override
  public byte[] encode(Object obj) throws Exception {
    return mapper.writeValueAsBytes(obj);
  }
  
  @Override
  public <T> T decode(byte[] data, Class<T> clazz) throws Exception {
    return mapper.readValue(data, clazz);
  }
  
  @Override
  public <T> T decode(byte[] data, Type targetType) throws Exception {
    // constructType keeps generic parameters, so a target such as SimpleRpcResult<List<User>>
    // decodes list elements as User rather than as maps.
    JavaType javaType = mapper.getTypeFactory().constructType(targetType);
    return mapper.readValue(data, javaType);
  }
  
  @Override
  public Object[] decodeValues(byte[] data, Class<?>[] targetTypes) throws Exception {
    // Arguments arrive as one positional JSON array; element i is bound to targetTypes[i], e.g.
    // [5,"x"] with {int, String} gives {5, "x"}.
    JsonNode argsNode = mapper.readTree(data);
    Object[] result = new Object[targetTypes.length];
    for (int i = 0; i < targetTypes.length; i++) {
      result[i] = mapper.treeToValue(argsNode.get(i), targetTypes[i]);
    }
    return result;
  }
}
