/*
 * Answers test HTTP requests on the loopback interface, one daemon thread per accepted connection.
 * Each connection thread logs the request line, reduces the target to its path, sleeps for any
 * delay, then answers from streams first, files second, else 404. The test thread fills the maps
 * while connection threads read them, hence the concurrent collections. Titles are read again
 * before every metadata slot, so calling stream on a live path changes what connected clients get
 * next.
 */
package com.fenvino;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small HTTP server on 127.0.0.1 for tests: plain files, and endless ICY streams that interleave
 * "StreamTitle" metadata every METAINT bytes. Requests through a proxy (absolute URLs) are served
 * by their path too, and every request line is kept.
 */
public class LocalServer implements Closeable {
    /**
     * Audio bytes between metadata blocks; announced as icy-metaint, and metadata interleaved,
     * only for clients that sent icy-metadata: 1.
     */
    public static final int METAINT = 1024;
    private final ServerSocket serverSocket;
    private final Map<String, String[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> streams = new ConcurrentHashMap<>();
    private final Map<String, Integer> delays = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Stream paths served without ICY metadata, whatever the client asks. */
    public final Set<String> plain = ConcurrentHashMap.newKeySet();
    /** Connections being served now. */
    public final AtomicInteger open = new AtomicInteger();

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url and address read back.
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "LocalServer");
        t.setDaemon(true);
        t.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + path;
    }

    public String address() {
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    public void file(String path, String contentType, String body) {
        files.put(path, new String[]{contentType, body});
    }

    /** An endless ICY stream at path whose metadata carries title ("Artist - Track"). */
    public void stream(String path, String title) {
        streams.put(path, title);
    }

    /** Requests for path are answered only after ms, as by a slow server. */
    public void delay(String path, int ms) {
        delays.put(path, ms);
    }

    private void acceptLoop() {
        // close() makes accept throw, and the return below then ends this loop.
        while (!serverSocket.isClosed()) {
            try {
                final Socket s = serverSocket.accept();
                // Each connection gets its own thread, so an endless stream never blocks later
                // requests.
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        open.incrementAndGet();
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            if (line == null) return;
            requests.add(line);
            boolean icy = false;
            String h;
            while ((h = in.readLine()) != null && !h.isEmpty()) {
                if (h.toLowerCase().startsWith("icy-metadata: 1")) icy = true;
            }
            String path = URI.create(line.split(" ")[1]).getPath();
            icy &= !plain.contains(path);
            Thread.sleep(delays.getOrDefault(path, 0));
            OutputStream out = socket.getOutputStream();
            if (streams.containsKey(path)) {
                // HTTP/1.0 with no Content-Length, so the body lasts until the connection closes.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Local\r\n"
                        + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                byte[] audio = new byte[METAINT];
                String sent = null;
                // At most 100000 chunks, about 2000 s at 20 ms each; a client that leaves surfaces
                // as a failed write caught below.
                for (int i = 0; !socket.isClosed() && i < 100000; i++) {
                    out.write(audio);
                    // as ICY servers do, a metadata block only when the title changes, else length 0
                    String title = streams.get(path);
                    // sent starts as null, so the first slot always carries the title; a single
                    // zero byte is an empty block.
                    if (icy) out.write(title.equals(sent) ? new byte[1] : meta("StreamTitle='" + title + "';"));
                    sent = title;
                    out.flush();
                    Thread.sleep(20);
                }
            } else if (files.containsKey(path)) {
                // Content-Length counts the UTF-8 bytes, not the characters.
                byte[] body = files.get(path)[1].getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + files.get(path)[0] + "\r\nContent-Length: " + body.length
                        + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } catch (Exception ignored) {
            // the client went away
        } finally {
            open.decrementAndGet();
        }
    }

    /**
     * Zero-pads the text to whole 16-byte blocks after a byte giving the block count.
     * "StreamTitle='A - B';" is 20 bytes, so (20 + 15) / 16 = 2 blocks and a 33-byte result.
     */
    private static byte[] meta(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (t.length + 15) / 16;
        byte[] b = new byte[1 + blocks * 16];
        b[0] = (byte) blocks;
        System.arraycopy(t, 0, b, 1, t.length);
        return b;
    }

    @Override
    public void close() throws IOException {
        // Stops only new connections; threads already serving keep running until their client
        // leaves or their loop ends.
        serverSocket.close();
    }
}
