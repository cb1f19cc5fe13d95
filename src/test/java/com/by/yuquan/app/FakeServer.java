/*
 * A JUnit rule that runs an HTTP server on the base_url host and port for each test: before starts
 * it and after stops it. The handler records each request's path, token header and form fields,
 * then answers from replies. Tests read requests through request, which idles the main looper
 * until the request shows up. waitFor drives posted callbacks for app code that answers on
 * background threads.
 */
package com.by.yuquan.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The tests' own back end at the base_url setting's address: answers each path with the reply a
 * test gives it (a JSON text, or an http link to redirect to; others get 404), and keeps the requests.
 */
public class FakeServer extends ExternalResource {
    public static class Request {
        public String path;
        public String token;
        public Map<String, String> form = new HashMap<>();
    }

    public final String base = RuntimeEnvironment.getApplication().getString(R.string.base_url);
    /**
     * The server's thread writes this list while tests read it, hence a copy-on-write list.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private HttpServer server;

    public void reply(String path, String reply) {
        replies.put(path, reply);
    }

    @Override
    protected void before() throws IOException {
        URI uri = URI.create(base);
        // A backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            // Drops the leading slash, so /s/ok is stored as s/ok, the key that reply uses.
            request.path = exchange.getRequestURI().getPath().substring(1);
            request.token = exchange.getRequestHeaders().getFirst("token");
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            // Splits on & and then on the first =, so a pair without = is skipped and an empty
            // body adds no fields.
            for (String pair : (body.hasNext() ? body.next() : "").split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) request.form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            requests.add(request);
            String reply = replies.get(request.path);
            // Each connection closes after one exchange, so no client reuses it.
            exchange.getResponseHeaders().set("Connection", "close");
            if (reply == null) {
                // -1 means no body. BaseService's non-200 check turns this answer into fail.
                exchange.sendResponseHeaders(404, -1);
            } else if (reply.startsWith("http")) {
                exchange.getResponseHeaders().set("Location", reply);
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] json = reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, json.length);
                exchange.getResponseBody().write(json);
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    protected void after() {
        // Stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** The first request to path, waited for; null when none came. */
    public Request request(String path) {
        // A request that never comes costs the full five seconds before null is returned.
        waitFor(() -> find(path) != null);
        return find(path);
    }

    private Request find(String path) {
        for (Request request : requests) if (request.path.equals(path)) return request;
        return null;
    }

    /** Idles the main looper until condition holds, for at most five seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            // Runs what background replies posted to the main looper; the sleep below lets those
            // threads progress between tries.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }
}
