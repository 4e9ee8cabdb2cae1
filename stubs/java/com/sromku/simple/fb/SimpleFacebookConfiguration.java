package com.sromku.simple.fb;

/** Stand-in for Simple Facebook's configuration: it keeps what the SDK sets. */
public class SimpleFacebookConfiguration {
    private String appId;
    private String namespace;
    private Permission[] permissions;

    public String getAppId() {
        return appId;
    }

    public static class Builder {
        private final SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration();

        public Builder setAppId(String appId) {
            configuration.appId = appId;
            return this;
        }

        public Builder setNamespace(String namespace) {
            configuration.namespace = namespace;
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            configuration.permissions = permissions;
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return configuration;
        }
    }
}
