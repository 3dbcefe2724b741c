/*
 * Each test builds one server on a free port and stops it in tearDown. A cached thread pool lets a
 * stalled exchange from a paused download and the resumed request run at once. Tests write notice
 * and roms while handler threads read them, hence volatile and a ConcurrentHashMap. waitFor is how
 * tests give other threads' posts a chance to run on the main looper.
 */
package com.allalix.metalpack;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The tests' server on 127.0.0.1, which metal.server points at: /update.json answers the notice, /roms/NAME serves
 * a ROM in 4 KB chunks and honours "Range: bytes=N-"; anything else is a 404.
 */
class TestServer {
    final HttpServer server;
    volatile String notice = "{\"popup_enabled\":false}";
    final Map<String, byte[]> roms = new ConcurrentHashMap<>();

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Each new server overwrites the property, so the latest server wins.
        System.setProperty("metal.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = path.equals("/update.json")
                ? notice.getBytes(StandardCharsets.UTF_8) : roms.get(path.replace("/roms/", ""));
        if (body == null) {
            // A length of -1 sends headers with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        // All non-digits are stripped, so "bytes=8192-" gives 8192. Only the start offset is read.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        // For example, for a 60000-byte ROM resumed at 8192, this sends 206 with length 51808.
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = from; i < body.length; i += 4096) {
                out.write(body, i, Math.min(4096, body.length - i));
                out.flush();
                // Sixty thousand bytes take about 750 ms (15 chunks with 50 ms after each), long
                // enough for a test to press pause mid-transfer.
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away: a paused or cancelled download.
        }
    }

    /** Runs the main looper until the condition holds; what other threads post lands there. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // After 15 seconds the test fails instead of hanging.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Idling runs whatever other threads have posted to the main looper, such as listener
            // calls and broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
