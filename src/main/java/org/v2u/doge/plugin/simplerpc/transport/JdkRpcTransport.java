/*
 * Turns an RpcRequest into a JDK HTTP/1.1 call and wraps the reply's status and body bytes in an
 * RpcResponse. Any failure to build or send the request propagates to the caller as an exception.
 */
package org.v2u.doge.plugin.simplerpc.transport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Sends RPC requests over HTTP with the JDK's {@link HttpClient}.
 */
public class JdkRpcTransport implements RpcTransport {

    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @Override
    public RpcResponse send(RpcRequest request) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(request.getUrl()))
                .method(request.getMethod(), HttpRequest.BodyPublishers.ofByteArray(request.getBody()));
        // A timeout of zero or less sets no per-request timeout.
        if (request.getTimeoutMillis() > 0) {
            builder.timeout(Duration.ofMillis(request.getTimeoutMillis()));
        }
        if (request.getHeaders() != null) {
            request.getHeaders().forEach(builder::header);
        }
        // Error statuses still return normally, so the caller decides what a status means.
        HttpResponse<byte[]> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        return new RpcResponse(response.statusCode(), response.body(), null);
    }

}
