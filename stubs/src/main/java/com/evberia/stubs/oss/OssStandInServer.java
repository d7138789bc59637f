/*
 * Keeps objects in memory by bucket and key, and serves PUT, GET and DELETE on them over HTTP on
 * 127.0.0.1.
 */
package com.evberia.stubs.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Aliyun OSS service (no OSS service can be had here): a small object store on the JDK's
 * HttpServer, bound to 127.0.0.1, that keeps objects by bucket and key and answers the path-style
 * PUT, GET and DELETE object requests that aliyun-sdk-oss sends to an IP endpoint.
 */
public class OssStandInServer implements HttpHandler {

    private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();

    private HttpServer server;

    /** Starts on a free port of 127.0.0.1 and returns the endpoint, e.g. http://127.0.0.1:port */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // path-style request: /bucket/key, the key percent-decoded by getPath()
        String objectName = exchange.getRequestURI().getPath().substring(1);
        String method = exchange.getRequestMethod();
        exchange.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
        try {
            // No signature or bucket is checked here, unlike OSS, which rejects bad signatures and
            // answers NoSuchBucket for an unknown bucket.
            if ("PUT".equals(method)) {
                byte[] content = readAll(exchange.getRequestBody());
                objects.put(objectName, content);
                exchange.getResponseHeaders().set("ETag", "\"" + md5(content) + "\"");
                exchange.sendResponseHeaders(200, -1);
            } else if ("GET".equals(method)) {
                byte[] content = objects.get(objectName);
                if (content == null) {
                    sendNoSuchKey(exchange, objectName);
                    return;
                }
                // The content type is always octet-stream here, whereas OSS returns the type
                // stored with the object.
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.getResponseHeaders().set("ETag", "\"" + md5(content) + "\"");
                exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                OutputStream out = exchange.getResponseBody();
                out.write(content);
                out.close();
            } else if ("DELETE".equals(method)) {
                objects.remove(objectName);
                exchange.sendResponseHeaders(204, -1);
            } else {
                // HEAD gets 405 here, while OSS answers it with the object's metadata.
                exchange.sendResponseHeaders(405, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private void sendNoSuchKey(HttpExchange exchange, String objectName) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code>"
                + "<Message>The specified key does not exist.</Message><RequestId>"
                + exchange.getResponseHeaders().getFirst("x-oss-request-id") + "</RequestId><HostId>127.0.0.1</HostId>"
                + "<Key>" + objectName + "</Key></Error>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(404, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
