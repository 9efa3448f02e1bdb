// Stand-in for the exchange-rate server that Billing/CurrencyConverter reads
// (https://api.exchangerate-api.com/v4/latest/USD). It answers GET /v4/latest/USD on 127.0.0.1
// with the JSON in the rates file (property rates.file, default stubs/rates.json from the project
// folder). Point the app at it with -Dexchange.rates.url=<the URL start() returns or main prints>.
package installer.xapk.xapkinstaller.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class RatesServer {

    private static String url;

    /** Starts the server once per JVM on a free port; returns the rates URL for exchange.rates.url. */
    public static synchronized String start() throws IOException {
        if (url == null) {
            url = serve(0);
        }
        return url;
    }

    private static String serve(int port) throws IOException {
        byte[] body = Files.readAllBytes(Paths.get(System.getProperty("rates.file", "stubs/rates.json")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v4/latest/USD", exchange -> {
            boolean found = "GET".equals(exchange.getRequestMethod()) && "/v4/latest/USD".equals(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v4/latest/USD";
    }

    /** Runs alone: java RatesServer [port]; prints the URL to pass as -Dexchange.rates.url. */
    public static void main(String[] args) throws IOException {
        System.out.println(serve(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }
}
