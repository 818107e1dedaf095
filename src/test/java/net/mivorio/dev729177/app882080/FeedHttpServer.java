package net.mivorio.dev729177.app882080;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** JDK HttpServer on 127.0.0.1, port 0, serving canned bodies (404 for any other path) to the app's code. */
final class FeedHttpServer implements AutoCloseable {
    final AtomicInteger requests = new AtomicInteger();
    /** When set, each request waits for it to open before answering. */
    volatile CountDownLatch gate;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final HttpServer server;
    private ProxySelector appHostProxies;

    FeedHttpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            try {
                if (gate != null) gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    void put(String path, String body) {
        put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    void put(String path, byte[] body) {
        bodies.put(path, body);
    }

    InetSocketAddress address() {
        return server.getAddress();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Answers in place of the stand-in server the app's settings name (127.0.0.1:8729), through
     * the JVM's proxy selector, until close().
     */
    FeedHttpServer standInForAppHost() {
        appHostProxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                boolean appHost = "127.0.0.1".equals(uri.getHost()) && uri.getPort() == 8729;
                return Collections.singletonList(appHost ? new Proxy(Proxy.Type.HTTP, address()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return this;
    }

    @Override
    public void close() {
        if (appHostProxies != null) ProxySelector.setDefault(appHostProxies);
        server.stop(0);
    }
}
