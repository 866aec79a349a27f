/*
 * Sends analytics events from static methods. configure stores a Config and starts a single
 * background sender thread. track builds an event map from the name, payload, space and
 * environment names and, inside the filter, the request store, then masks it and serialises it to
 * JSON on the calling thread before queueing the POST. configure must have run before track, which
 * reads both fields without checks. shutdown drains the queue.
 */
package io.garbevo;

import com.google.gson.Gson;
import io.garbevo.web.GarbevoFilter;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Garbevo {

    private static final Gson GSON = new Gson();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Volatile so request threads calling track see the Config and executor set by configure on
     * another thread.
     */
    private static volatile Config configuration;
    private static volatile ExecutorService sender;

    public static synchronized void configure(Config config) {
        configuration = config;
        // A second configure replaces the Config but keeps the existing executor; events already
        // queued still use the Config captured when they were tracked.
        if (sender == null) {
            sender = Executors.newSingleThreadExecutor();
        }
    }

    public static Config getConfiguration() {
        return configuration;
    }

    // Sends one event in the background, with the current request's context when called inside the filter.
    public static void track(String name, Map<String, Object> payload) {
        // Read once so the names, the masking and the later send all use one Config even if
        // configure runs meanwhile.
        Config config = configuration;
        Map<String, Object> event = new HashMap<>();
        event.put("name", name);
        event.put("payload", payload);
        event.put("space_name", config.spaceName());
        event.put("environment_name", config.environmentName());
        Map store = GarbevoFilter.getStore();
        if (store != null) {
            event.put("context", store);
        }

        // The body is a finished string before queueing, so changes to the payload maps after
        // track returns cannot alter what is sent.
        String body = GSON.toJson(Utils.obfuscatePayload(event, config));
        sender.execute(() -> send(config, body));
    }

    public static synchronized void shutdown() {
        if (sender == null) {
            return;
        }
        sender.shutdown();
        try {
            // Waits up to 30 seconds for queued sends; clearing sender afterwards lets a later
            // configure start a fresh executor.
            sender.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
        sender = null;
    }

    private static void send(Config config, String body) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(config.endpoint()))
                .header("Content-Type", "application/json")
                .header("X-Api-Key", config.apiKey())
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        try {
            int status = CLIENT.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            // Statuses of 300 or above, like network errors below, are only written to stderr; the
            // event is not retried.
            if (status >= 300) {
                System.err.println("Garbevo: the API answered " + status);
            }
        } catch (IOException | InterruptedException e) {
            System.err.println("Garbevo: could not send an event: " + e);
        }
    }
}
