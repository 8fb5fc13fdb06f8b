/*
 * Builds the ad SDK configuration, then initialises and starts the SDK once per process in
 * onCreate, before any activity is created; SplashActivity later checks whether that start
 * succeeded.
 */
package com.galleren.app

import android.app.Application
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        
        // 初始化穿山甲SDK
        val config = TTAdConfig.Builder()
            .appId("YOUR_APP_ID")
            .titleBarTheme(1)
            .allowShowNotify(true)
            .debug(true)
            .supportMultiProcess(false)
            .build()
            
        TTAdSdk.init(this, config)
        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() {}
            override fun fail(code: Int, msg: String?) {}
        })
    }
}
