/*
 * Stand-in for the podcast host and the SHOUTcast radio server of the sample playlists, which
 * can't be had here: a small HTTP server on this machine that serves an RSS feed, audio files, a
 * live stream and the stream's status page /7.html.
 */
package com.dorlelia.gustavilimabz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Serves on the loopback address only: a two-episode RSS feed whose enclosures point at /audio/, a
 * tone under /audio/ and /stream, and a fixed status page, with requests handled only after start.
 */
public final class StandInServer {

    /** The port the sample playlists name. */
    public static final int SAMPLE_PORT = 8765;

    public final HttpServer server;

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        final String base = "http://localhost:" + port;
        server.createContext("/feed.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "application/rss+xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<rss version=\"2.0\"><channel><title>Sample podcast</title>"
                        + episode(base, 1) + episode(base, 2) + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/audio/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Every episode path gets the same one-second 440 Hz tone rather than distinct
                // episode audio.
                send(exchange, 200, "audio/wav", tone(440, 1));
            }
        });
        server.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A live stream: tone for as long as the listener stays, at most a minute.
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    byte[] second = tone(330, 1);
                    for (int i = 0; i < 60; i++) {
                        out.write(second);
                        out.flush();
                        Thread.sleep(1000);
                    }
                } catch (IOException | InterruptedException e) {
                    // The listener went away.
                }
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The status text is fixed and never reflects how many clients are connected to
                // /stream.
                send(exchange, 200, "text/html", "<html><body>3,1,10,100,5,128,Sample Song</body></html>"
                        .getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static String episode(String base, int n) {
        return "<item><title>Episode " + n + "</title><description>The sample podcast, part " + n
                + "</description><enclosure url=\"" + base + "/audio/episode" + n
                + ".wav\" type=\"audio/wav\"/></item>";
    }

    /** A WAV file of a sine tone: 8 kHz, 16-bit mono. */
    static byte[] tone(int frequency, int seconds) {
        int samples = 8000 * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] header = {0x46464952, 36 + samples * 2, 0x45564157, 0x20746d66, 16, 0x10001, 8000, 16000, 0x100002,
                0x61746164, samples * 2};
        for (int word : header) {
            out.write(word);
            out.write(word >> 8);
            out.write(word >> 16);
            out.write(word >> 24);
        }
        for (int i = 0; i < samples; i++) {
            int v = (int) (8000 * Math.sin(2 * Math.PI * frequency * i / 8000.0));
            out.write(v);
            out.write(v >> 8);
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : SAMPLE_PORT;
        new StandInServer(port).start();
        System.out.println("Stand-in server on http://localhost:" + port);
    }
}
