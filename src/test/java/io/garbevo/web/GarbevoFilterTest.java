/*
 * Runs GarbevoFilter in an embedded Jetty in front of the App servlet, with a local HttpServer as
 * the event API. It checks the tracker cookie, the per-request store and which events reach the
 * API, masked. The API must start before any Config is built, since Config reads the endpoint
 * property in its constructor. Tests that read events stop Jetty first and rely on that stop to
 * let queued sends finish, because each reply is held back 200 ms.
 */
package io.garbevo.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import io.garbevo.Config;
import io.garbevo.Garbevo;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

@SuppressWarnings("unchecked")
class GarbevoFilterTest {

    /**
     * Written by HttpServer handler threads while the test thread reads, hence a concurrent list.
     */
    private static final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    /**
     * Set by App on every request and read after send returns; it is never reset between tests.
     */
    private static Map<String, Object> store;
    private Server jetty;
    private int port;

    // The API on a free port, slow to answer: keeps each event with its API key.
    @BeforeAll
    static void startApi() throws Exception {
        HttpServer api = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        api.createContext("/", exchange -> {
            // Gson reads JSON numbers into a raw Map as Double, which is why the status later
            // compares to 201.0.
            Map<String, Object> event = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes()), Map.class);
            event.put("api_key", exchange.getRequestHeaders().getFirst("X-Api-Key"));
            // The 200 ms pause comes before recording, so an event appears in the list only if the
            // sender was allowed to finish.
            LockSupport.parkNanos(200_000_000);
            events.add(event);
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        api.start();
        // Port 0 picks a free port; the real one is read back and published for Config to pick up.
        System.setProperty("garbevo.endpoint", "http://localhost:" + api.getAddress().getPort());
    }

    public static class App extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) {
            // Captures the store the filter exposes while this request passes through it.
            store = GarbevoFilter.getStore();
            if (request.getRequestURI().equals("/signup")) {
                Garbevo.track("signup", Map.of("plan", "free"));
            }
            response.setStatus(201);
        }
    }

    // The filter on /*, from web.xml's init params unless given one, in front of App.
    private void startJetty(GarbevoFilter filter) throws Exception {
        // Without a filter object, Jetty creates the class itself and it is configured from these
        // init params, which match the key, space and environment of the Config built in the first
        // test.
        FilterHolder holder = filter == null ? new FilterHolder(GarbevoFilter.class) : new FilterHolder(filter);
        if (filter == null) {
            holder.setInitParameters(Map.of("apiKey", "test-key", "spaceName", "shop", "environmentName", "test"));
        }
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(holder, "/*", null);
        context.addServlet(App.class, "/*");
        jetty = new Server(0);
        jetty.setHandler(context);
        jetty.start();
        // Server(0) binds a free port, so the actual port is read from the connector after start.
        port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    @AfterEach
    void stopJetty() throws Exception {
        jetty.stop();
        // Clears captured events so each test sees only its own.
        events.clear();
    }

    // Sends a request as a visitor; returns the Set-Cookie header.
    private String send(String path, String cookie, String form) throws Exception {
        // A Cookie header is always sent, even an empty one for a new visitor.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).header("Cookie", cookie);
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        // get() throws if the response has no Set-Cookie, so each request a test sends must get
        // one back.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).headers().firstValue("Set-Cookie").get();
    }

    @Test
    void newVisitorGetsTrackerCookieAndReturningVisitorKeepsIt() throws Exception {
        startJetty(new GarbevoFilter(Config.builder("test-key", "shop", "test").domain("example.test").build()));

        String header = send("/", "", null);
        String uuid = "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}";
        // 315360000 seconds is 10 × 365 × 86400, ten years.
        assertTrue(header.matches("_garbevo_stid=" + uuid + "; Path=/; Domain=example.test; Expires=.*; Max-Age=315360000"), header);

        // "_garbevo_stid=" is 14 characters and a UUID is 36, so characters 14 to 50 are the id.
        String id = header.substring(14, 50);
        assertTrue(send("/", "_garbevo_stid=" + id, null).startsWith("_garbevo_stid=" + id + ";"));
    }

    @Test
    void storeHoldsTheRequestWithItsUrlMasked() throws Exception {
        startJetty(null);

        send("/a?q=1&password=secret", "_garbevo_stid=abc", null);

        assertTrue(store.get("server_software").toString().startsWith("jetty/"));
        assertEquals("abc", store.get("session_tracker_id"));
        Map<String, Object> request = (Map<String, Object>) store.get("request");
        // Only the url gets the password masked; get_params keeps the raw values, each as a list.
        assertEquals("http://localhost:" + port + "/a?q=1&password=[FILTERED]", request.get("url"));
        assertEquals("GET", request.get("method"));
        assertEquals(Map.of("q", List.of("1"), "password", List.of("secret")), request.get("get_params"));
        Map<String, String> headers = (Map<String, String>) request.get("headers");
        // The Cookie header is left out of the stored headers while others such as User-Agent
        // stay.
        assertTrue(headers.containsKey("User-Agent") && !headers.containsKey("Cookie"), headers.toString());
    }

    @Test
    void followedVisitorSendsRequestAndResponseEvents() throws Exception {
        startJetty(null);

        send("/checkout", "_garbevo_f=follow-1; _garbevo_stid=abc", "PassWord=secret&item=7");
        jetty.stop();

        // The request event is first and the response event second because one sender thread posts
        // them in queue order.
        assertEquals(Map.of("sub_type", "request", "url_path", "/checkout"), events.get(0).get("payload"));
        Map<String, Object> response = events.get(1);
        assertEquals(Map.of("sub_type", "response", "url_path", "/checkout", "properties", Map.of("status", 201.0)), response.get("payload"));
        Map<String, Object> context = (Map<String, Object>) response.get("context");
        Map<String, Object> request = (Map<String, Object>) context.get("request");
        // The form key "PassWord" is masked despite its case, while "item" keeps its list value.
        assertEquals(List.of("test-key", "shop", "test", "follow-1", "abc", Map.of("PassWord", "[FILTERED]", "item", List.of("7"))),
                List.of(response.get("api_key"), response.get("space_name"), response.get("environment_name"),
                        context.get("auto_id"), context.get("session_tracker_id"), request.get("post_params")));
        assertEquals(2, events.size());
        // Masking applies to the sent copy only; the store itself still holds the raw password.
        assertEquals(Map.of("PassWord", List.of("secret"), "item", List.of("7")), ((Map<String, Object>) store.get("request")).get("post_params"));
    }

    @Test
    void visitorWithoutFollowCookieSendsNothing() throws Exception {
        startJetty(null);

        send("/", "", null);
        // An empty _garbevo_f value is treated like no follow cookie.
        send("/", "_garbevo_f=", null);
        jetty.stop();

        assertEquals(List.of(), events);
    }

    @Test
    void appEventIsSentWithTheRequestContextWhenJettyStops() throws Exception {
        startJetty(null);

        send("/signup", "_garbevo_stid=abc", null);
        jetty.stop();

        Map<String, Object> event = events.get(0);
        assertEquals(List.of("signup", Map.of("plan", "free"), "abc"),
                List.of(event.get("name"), event.get("payload"), ((Map<String, Object>) event.get("context")).get("session_tracker_id")));
        // Without a follow cookie only the app's own event is sent, with no request or response
        // events.
        assertEquals(1, events.size());
    }
}
