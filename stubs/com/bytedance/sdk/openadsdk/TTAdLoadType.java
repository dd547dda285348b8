// Stands in for the Pangle ad SDK's com.bytedance.sdk.openadsdk.TTAdLoadType (plain stand-in).
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD
}
