// Stand-in for the news site at R.string.root_site_url (http://news.oblatix.example:8180/, which runs
// and tests point at 127.0.0.1 through stubs/hosts): a JDK HTTP server that answers each GET with the
// file for its path in a data folder (stubs/newssite by default) and 404 for what that folder lacks.
// The query (the list-size "?preview" variant of an image) is ignored: the images are small already.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class NewsSite {
    public static final int PORT = 8180;
    public static final File DEFAULT_DATA = new File("stubs/newssite");

    private final HttpServer mServer;

    private NewsSite(final File dataDir) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(dataDir, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    String name = file.getName();
                    exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json")
                            ? "application/json; charset=utf-8"
                            : (name.endsWith(".png") ? "image/png" : "application/octet-stream"));
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream os = exchange.getResponseBody();
                    os.write(body);
                    os.close();
                }
                exchange.close();
            }
        });
        mServer.start();
    }

    /**
     * Starts serving dataDir on 127.0.0.1:PORT.
     */
    public static NewsSite start(File dataDir) throws IOException {
        return new NewsSite(dataDir);
    }

    public static NewsSite start() throws IOException {
        return start(DEFAULT_DATA);
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Serves the folder given as the first argument, or stubs/newssite, until the process ends.
     */
    public static void main(String[] args) throws IOException {
        File dataDir = args.length > 0 ? new File(args[0]) : DEFAULT_DATA;
        start(dataDir);
        System.out.println("News site stand-in serves " + dataDir.getAbsolutePath() + " on 127.0.0.1:" + PORT);
    }
}
