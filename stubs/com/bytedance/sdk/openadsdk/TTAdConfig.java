// Stands in for the Pangle ad SDK's com.bytedance.sdk.openadsdk.TTAdConfig (plain stand-in; the
// stand-in SDK needs no settings, so the builder keeps none).
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {

    public static class Builder {

        public Builder appId(String appId) {
            return this;
        }

        public Builder appName(String appName) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
