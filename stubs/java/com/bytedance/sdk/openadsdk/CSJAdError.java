// Stand-in for the ad SDK (stubs/): no network and no real ads; it only lets the app's ad code run.
package com.bytedance.sdk.openadsdk;

public final class CSJAdError {
}
