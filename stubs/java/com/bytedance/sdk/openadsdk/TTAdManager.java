// Stand-in for the ad SDK (stubs/): no network and no real ads; it only lets the app's ad code run.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
