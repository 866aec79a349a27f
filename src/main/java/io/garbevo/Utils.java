package io.garbevo;

import java.util.HashMap;
import java.util.Map;

public class Utils {

    private static final String MASK = "[FILTERED]";

    // Returns a copy of the payload with the values of the config's obfuscated keys masked, nested maps included.
    @SuppressWarnings("unchecked")
    public static Map<String, Object> obfuscatePayload(Map<String, Object> payload, Config config) {
        Map<String, Object> copy = new HashMap<>();

        for (Map.Entry<String, Object> entry : payload.entrySet()) {
            Object value = entry.getValue();
            // A matching key masks its whole value, even a map. For example, "PassWord" matches
            // the default "password".
            if (config.obfuscatedKeys().stream().anyMatch(entry.getKey()::equalsIgnoreCase)) {
                value = MASK;
            } else if (value instanceof Map) {
                // Only maps are entered. Maps inside lists keep their values.
                value = obfuscatePayload((Map<String, Object>) value, config);
            }
            copy.put(entry.getKey(), value);
        }

        return copy;
    }
}
