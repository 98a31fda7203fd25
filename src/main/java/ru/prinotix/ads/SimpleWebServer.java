package ru.prinotix.ads;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loopback HTTP server that lets the video player read a cache file while it is still being
 * downloaded. A file is served only while CacheList knows it; a Range request of the form
 * "bytes=start-" or "bytes=start-end" is answered with 206.
 */
class SimpleWebServer implements Runnable {

    /**
     * Only one "start-" or "start-end" range matches. A suffix range like "bytes=-500" or a list
     * of ranges is ignored, and the whole file is sent with 200.
     */
    private static final Pattern RANGE = Pattern.compile("(?i)range:\\s*bytes=(\\d+)-(\\d*)\\s*");

    private static SimpleWebServer instance;

    private final ServerSocket serverSocket;

    private SimpleWebServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /**
     * Binds a free port on 127.0.0.1 and accepts connections on a background thread; it returns
     * at once. Once running, later calls do nothing.
     */
    static synchronized void launchIfNotRunning() {
        if (instance != null)
            return;
        try {
            instance = new SimpleWebServer(new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")));
            Thread thread = new Thread(instance, "PrinoTix-WebServer");
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            AdsLog.e("Cannot start local web server", e);
        }
    }

    /**
     * URL of the file on the running server.
     */
    static synchronized String getUrl(File file) {
        // Requires a successful launchIfNotRunning, since instance is null otherwise. The "/"
        // characters stay unencoded so the path remains a URL path, and serve() decodes it back
        // with URLDecoder.
        return "http://127.0.0.1:" + instance.serverSocket.getLocalPort() + Uri.encode(file.getAbsolutePath(), "/");
    }

    @Override
    public void run() {
        while (true) {
            try {
                final Socket socket = serverSocket.accept();
                // A player may keep one connection open while it opens another to seek
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "PrinoTix-WebServer-Connection").start();
            } catch (IOException e) {
                // Ends the accept loop for good. instance stays set, so launchIfNotRunning will
                // not start another server.
                AdsLog.e("Local web server cannot accept connections", e);
                return;
            }
        }
    }

    private void serve(Socket socket) {
        CacheFileInputStream in = null;
        try {
            // ISO-8859-1 maps each byte to one char, so no header byte can fail to decode.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            // A connection closed before its first line yields "null", which splits into a single
            // part and gets a 404.
            String[] requestLine = String.valueOf(reader.readLine()).split(" ");
            long start = 0;
            long end = -1;
            String header;
            while ((header = reader.readLine()) != null && header.length() > 0) {
                Matcher range = RANGE.matcher(header);
                if (range.matches()) {
                    start = Long.parseLong(range.group(1));
                    // An empty end means through the last byte.
                    end = range.group(2).length() > 0 ? Long.parseLong(range.group(2)) : -1;
                }
            }

            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            CacheFileInfo info = requestLine.length < 2 ? null
                    : CacheList.getInstance().getFileInfo(URLDecoder.decode(requestLine[1], "UTF-8"));
            if (info == null) {
                writeHead(out, "404 Not Found", "Content-Length: 0\r\n");
                return;
            }

            // The size is unknown until the download has connected or ended
            while (info.getContentSize() < 0) {
                Thread.sleep(100);
            }
            long size = info.getContentSize();
            // "bytes=0-" counts as not partial and gets 200. "bytes=100-" on a 1000-byte file
            // gives 206 with "bytes 100-999/1000" and a Content-Length of 900.
            boolean partial = start > 0 || end >= 0;
            if (end < 0 || end >= size)
                end = size - 1;
            // Also hit by an empty file even without a Range header, since end becomes -1 and
            // start is 0.
            if (start > end) {
                writeHead(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + size + "\r\n");
                return;
            }

            writeHead(out, partial ? "206 Partial Content" : "200 OK",
                    "Content-Type: " + info.getMimeType() + "\r\n"
                    + "Content-Length: " + (end - start + 1) + "\r\n"
                    + "Accept-Ranges: bytes\r\n"
                    + (partial ? "Content-Range: bytes " + start + "-" + end + "/" + size + "\r\n" : ""));

            in = new CacheFileInputStream(info);
            long skipped = 0;
            // skip may move less than asked, so it is repeated. If it cannot move at all, the
            // response ends after its headers.
            while (skipped < start) {
                long n = in.skip(start - skipped);
                if (n <= 0)
                    return;
                skipped += n;
            }
            long remaining = end - start + 1;
            byte[] buf = new byte[8192];
            while (remaining > 0) {
                // The cast cannot overflow, because the value is at most 8192.
                int n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
                // The download may end short of the size it announced
                if (n == -1)
                    break;
                out.write(buf, 0, n);
                remaining -= n;
            }
            out.flush();
        } catch (Exception e) {
            // Players close connections they no longer need
            AdsLog.d("Local web server connection ended: " + e);
        } finally {
            try {
                if (in != null)
                    in.close();
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    private static void writeHead(OutputStream out, String status, String headers) throws IOException {
        // Every response closes its connection, because serve() handles one request and then
        // closes the socket.
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes("US-ASCII"));
        out.flush();
    }
}
