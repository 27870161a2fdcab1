package org.v2u.doge.plugin.simplerpc.transport;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents an incoming RPC response.
 * <p>
 * Holds the raw result of the request from any transport protocol.
 * Typically returned by {@link RpcTransport#send(RpcRequest)}.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RpcResponse {

    /**
     * Status code, if applicable (e.g. HTTP status).
     */
    private int statusCode;

    /**
     * Raw binary response payload.
     */
    private byte[] body;

    /**
     * Optional status message or reason phrase.
     */
    private String statusMessage;

}
