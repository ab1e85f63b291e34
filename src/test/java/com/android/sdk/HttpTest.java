/*
 * Runs HttpUtil, HttpTask and the key-value store's downloads against a local HTTP server on a
 * system-chosen loopback port. The server counts requests and records the method, raw query and
 * body of the latest one. It answers "hello" with status 404 for /missing and 200 for every other
 * path. Callbacks post to a blocking queue that the test polls with a ten-second limit, so a lost
 * callback fails the test instead of hanging it.
 */
package com.android.sdk;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    private HttpServer server;
    private String base;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String received;
    /**
     * Capacity 10 is more than one test leaves pending; add throws if the queue fills.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(10);

    @Before
    public void setUp() throws IOException {
        AppSdk.getInstance().appContext = null;
        AppSdk.init(RuntimeEnvironment.getApplication(), "src", "cache");
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            received = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes());
            byte[] body = "hello".getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private final HttpUtil.HttpCallback callback = new HttpUtil.HttpCallback() {
        @Override
        public void onConnected(HttpURLConnection connection) throws IOException {
            results.add("ok " + new String(connection.getInputStream().readAllBytes()));
        }

        @Override
        public void onError(int code, String exception) {
            // code is 0 when no HTTP status arrived, as in the refused and timed-out cases below.
            results.add("error " + code);
        }
    };

    private final KeyValueStore.CacheCallback cacheCallback = new KeyValueStore.CacheCallback() {
        @Override
        public void onSuccess(int key, String path) {
            results.add(key + " " + path);
        }

        @Override
        public void onFailure(int key) {
            results.add(key + " failed");
        }
    };

    private String next() throws InterruptedException {
        // Returns null after ten seconds, which then fails the comparison that uses it.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void getAndPost() throws Exception {
        // The trailing varargs are name/value pairs sent as the query string x=1&y=2.
        HttpUtil.get(base + "/a", 5000, callback, "x", "1", "y", "2");
        assertEquals("ok hello", next());
        // Nothing follows the last space because a GET sends no body.
        assertEquals("GET x=1&y=2 ", received);

        HashMap<String, String> form = new HashMap<>();
        form.put("name", "v");
        // The form becomes the body, while the query already in the URL is sent as it is.
        HttpUtil.post(base + "/a?q=1", 5000, callback, form);
        assertEquals("ok hello", next());
        assertEquals("POST q=1 name=v", received);

        HttpUtil.get(base + "/missing", 5000, callback);
        assertEquals("error 404", next());

        int closedPort;
        // Opening and then closing a socket yields a local port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpUtil.get("http://127.0.0.1:" + closedPort + "/", 5000, callback);
        assertEquals("error 0", next());

        // This socket is bound but never accepts, so the 300 ms timeout, rather than a refusal,
        // produces error 0.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            new Thread(() -> HttpUtil.get(url, 300, callback)).start();
            assertEquals("error 0", next());
        }
    }

    /**
     * Routes HttpTask's response to the shared callback so the result lands in the queue.
     */
    private class Task extends HttpTask {
        Task(String url) {
            super(url);
        }

        @Override
        public void onConnected(HttpURLConnection connection) throws IOException {
            callback.onConnected(connection);
        }
    }

    @Test
    public void httpTaskRuns() throws Exception {
        new Task(base + "/t").run();
        assertEquals("ok hello", next());
        // With no params set, the task sends a GET with no query.
        assertEquals("GET null ", received);

        Task withParams = new Task(base + "/t");
        withParams.paramArray = new String[]{"k", "v"};
        withParams.run();
        // Drains this run's result so the queue holds only the next one.
        next();
        assertEquals("GET k=v ", received);

        // Setting the params map switches the task to POST with a form body.
        Task post = new Task(base + "/t");
        post.params = new HashMap<>();
        post.params.put("a", "b");
        post.run();
        next();
        assertEquals("POST null a=b", received);
    }

    @Test
    public void downloadsAreCached() throws Exception {
        KeyValueStore store = KeyValueStore.getInstance();
        String url = base + "/file";
        // The key passed in is echoed to the callback together with the cached file's path.
        store.getAsync(1, url, false, cacheCallback);
        String path = store.getPath(url, false);
        assertEquals("1 " + path, next());
        assertEquals("hello", store.readRawText(url, false, false));
        store.getAsync(2, url, false, cacheCallback);
        assertEquals("2 " + path, next());
        // The second fetch was served from the cached file, so the server saw only one request.
        assertEquals(1, requests.get());

        store.getAsync(3, base + "/missing", false, cacheCallback);
        assertEquals("3 failed", next());

        // download returns the external path at once while the file arrives later, so the loop
        // waits up to 100 × 50 ms = 5 s.
        String external = store.download(base + "/other", true);
        for (int i = 0; i < 100 && !new File(external).exists(); i++) Thread.sleep(50);
        assertEquals("hello", store.readRawText(base + "/other", false, true));
    }
}
