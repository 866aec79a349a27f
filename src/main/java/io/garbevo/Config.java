/*
 * Holds the settings read when events are built and sent: the API key, space name and environment
 * name, which the builder requires up front, plus an optional cookie domain and the payload keys
 * whose values get masked. A Config can only be made through Builder, whose setters each return
 * the same builder so calls can be chained before build(). The endpoint is not a builder setting.
 */
package io.garbevo;

import java.util.Arrays;
import java.util.List;

public class Config {

    private static final String DEFAULT_ENDPOINT = "https://api.garbevo.io";

    private final String apiKey;
    private final String spaceName;
    private final String environmentName;
    private final String domain;
    private final String endpoint;
    private final List<String> obfuscatedKeys;

    private Config(Builder builder) {
        this.apiKey = builder.apiKey;
        this.spaceName = builder.spaceName;
        this.environmentName = builder.environmentName;
        this.domain = builder.domain;
        // The endpoint comes from the garbevo.endpoint system property at the moment build() runs,
        // so the property must be set before building; changing it later does not affect an
        // existing Config.
        this.endpoint = System.getProperty("garbevo.endpoint", DEFAULT_ENDPOINT);
        this.obfuscatedKeys = builder.obfuscatedKeys;
    }

    public static Builder builder(String apiKey, String spaceName, String environmentName) {
        return new Builder(apiKey, spaceName, environmentName);
    }

    public String apiKey() {
        return apiKey;
    }

    public String spaceName() {
        return spaceName;
    }

    public String environmentName() {
        return environmentName;
    }

    public String domain() {
        return domain;
    }

    public String endpoint() {
        return endpoint;
    }

    public List<String> obfuscatedKeys() {
        return obfuscatedKeys;
    }

    public static class Builder {
        private final String apiKey;
        private final String spaceName;
        private final String environmentName;
        private String domain;
        /**
         * Unless replaced, only "password" is masked, and Utils compares keys ignoring case, so
         * "PassWord" or "PASSWORD" are masked as well.
         */
        private List<String> obfuscatedKeys = Arrays.asList("password");

        private Builder(String apiKey, String spaceName, String environmentName) {
            this.apiKey = apiKey;
            this.spaceName = spaceName;
            this.environmentName = environmentName;
        }

        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder obfuscatedKeys(List<String> obfuscatedKeys) {
            this.obfuscatedKeys = obfuscatedKeys;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
