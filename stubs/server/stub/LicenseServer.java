/*
 * Stand-in for the licence and config server, which hands out licences and so can't be had here:
 * it listens on 127.0.0.1 and refuses every request to the licence-and-config path with 403 and a
 * JSON body holding the error text. It keeps the form fields of each request it saw.
 * Start: java stubs/server/stub/LicenseServer.java PORT
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseServer
{
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();

    private final HttpServer server;

    public LicenseServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/faceid/v3/sdk/internal/get_license_and_config", this::refuse);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void refuse(HttpExchange exchange) throws IOException
    {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
        {
            int i = pair.indexOf('=');
            if (i > 0)
            {
                fields.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }

        requests.add(fields);
        byte[] body = "{\"error\":\"LICENSE_REFUSED: this server issues no licence\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(403, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException
    {
        LicenseServer server = new LicenseServer(Integer.parseInt(args[0]));
        System.out.println("Licence server stand-in on http://127.0.0.1:" + server.getPort());
    }
}
