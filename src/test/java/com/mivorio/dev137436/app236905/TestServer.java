/*
 * Serves the byte bodies registered through serve() from a JDK HttpServer and counts every
 * request, including 404s, in requests. handle runs on server threads while the test thread
 * registers bodies and sets the gate, which is why the maps are concurrent and the gate is
 * volatile. A test that needs to interrupt a body sets gate, waits on firstByteSent, and then
 * counts the gate down to release the rest.
 */
package com.mivorio.dev137436.app236905;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A local HTTP server on a free loopback port serving fixed bodies by path (404 otherwise). With
 * a gate set, a body stops after its first byte until the gate opens.
 */
final class TestServer implements Closeable {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    final AtomicInteger requests = new AtomicInteger();
    /**
     * With a count of 1, only the first gated response opens this latch. Later countDown calls
     * change nothing.
     */
    final CountDownLatch firstByteSent = new CountDownLatch(1);
    volatile CountDownLatch gate;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    TestServer serve(String path, String type, byte[] body) {
        bodies.put(path, body);
        types.put(path, type);
        return this;
    }

    String url(String path) {
        // The host comes from the same loopback address the server is bound to, and the port is
        // read back after binding.
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        byte[] body = bodies.get(path);
        if (body == null) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", types.get(path));
        // A fixed Content-Length lets the client know the total size before any bytes arrive.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The gate is read once, so a change made by the test mid-response cannot switch this
            // response between modes.
            CountDownLatch wait = gate;
            if (wait != null) {
                out.write(body, 0, 1);
                // The flush pushes the first byte to the client before this thread blocks.
                out.flush();
                firstByteSent.countDown();
                // The await result is ignored: whether the gate opened or 10 s passed, the rest of
                // the body is written.
                wait.await(10, TimeUnit.SECONDS);
                out.write(body, 1, body.length - 1);
            } else {
                out.write(body);
            }
        } catch (InterruptedException e) {
            // This restores the interrupt flag that was cleared when the InterruptedException was
            // thrown.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
