package org.v2u.doge.plugin.simplerpc.transport;

/**
 * Transport-layer abstraction for sending RPC requests.
 * <p>
 * Implementations of this interface handle delivery only —
 * they do not interpret or validate the content.
 */
public interface RpcTransport {

    /**
     * Sends a raw RPC request and returns the response.
     *
     * @param request the outgoing request to be delivered
     * @return the response received from the remote endpoint
     * @throws Exception if transport or communication fails
     */
    RpcResponse send(RpcRequest request) throws Exception;

}
