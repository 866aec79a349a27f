// Stand-in for the hosted Garbevo API, for local runs only; it is not the real service.
// Takes the client's event POSTs on localhost and prints each on one line: the API key, then the JSON body.
// Start: java stubs/GarbevoApi.java PORT

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GarbevoApi {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestHeaders().getFirst("X-Api-Key") + " " + body);
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        server.start();
    }
}
