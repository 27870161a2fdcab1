package org.v2u.doge.plugin.simplerpc.transport;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents an outgoing RPC request.
 * <p>
 * Used by {@link RpcTransport} implementations to send data over various protocols.
 * Contains connection details, request payload, and optional headers.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RpcRequest {

    /**
     * The endpoint URL to send the request to.
     */
    private String url;

    /**
     * The HTTP method to use (e.g. GET, POST).
     */
    private String method;

    /**
     * Raw binary payload to be sent as the request body.
     */
    private byte[] body;

    /**
     * Optional HTTP headers to include in the request.
     */
    private Map<String, String> headers;

    /**
     * Timeout in milliseconds for the request.
     */
    private long timeoutMillis;

}
