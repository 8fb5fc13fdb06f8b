/*
 * Shows a full-screen splash ad at launch and then hands off to MainActivity. onCreate waits until
 * the ad SDK reports a successful start. Then initAdAndLoad creates the ad loader, and
 * loadSplashAd requests the ad with a 3000 ms timeout. A successful render places the ad view in
 * the container. Closing the ad, a load or render failure, an SDK start failure, or an exception
 * during setup all lead to goToMainActivity.
 */
package com.galleren.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk

class SplashActivity : Activity() {
    private var mTTAdNative: TTAdNative? = null
    private var splashContainer: FrameLayout? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        
        splashContainer = findViewById(R.id.splash_container)
        
        // 等待SDK初始化完成后再加载广告
        if (TTAdSdk.isInitSuccess()) {
            initAdAndLoad()
        } else {
            // When the SDK is not yet started, start is called again with a callback.
            // runOnUiThread keeps the view and activity work on the main thread, whichever thread
            // the callback arrives on.
            TTAdSdk.start(object : TTAdSdk.Callback {
                override fun success() {
                    // SDK初始化成功，加载广告
                    runOnUiThread { initAdAndLoad() }
                }
                override fun fail(code: Int, msg: String?) {
                    // SDK初始化失败，直接跳转主界面
                    runOnUiThread { goToMainActivity() }
                }
            })
        }
    }
    
    private fun initAdAndLoad() {
        try {
            mTTAdNative = TTAdSdk.getAdManager().createAdNative(this)
            loadSplashAd()
        } catch (e: Exception) {
            e.printStackTrace()
            // 如果初始化失败, 也跳转到主界面
            goToMainActivity()
        }
    }
    
    private fun loadSplashAd() {
        try {
            val adSlot = AdSlot.Builder()
                .setCodeId("YOUR_SPLASH_CODE_ID") // 替换为你的开屏广告ID
                .setImageAcceptedSize(1080, 1920)
                .build()
                
            mTTAdNative?.loadSplashAd(adSlot, object : TTAdNative.CSJSplashAdListener {
                override fun onSplashLoadSuccess(ad: CSJSplashAd?) {
                    ad?.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
                        override fun onSplashAdShow(ad: CSJSplashAd?) {
                            // 广告开始展示
                        }
                        
                        override fun onSplashAdClose(ad: CSJSplashAd?, closeType: Int) {
                            // 广告关闭，跳转到主界面
                            goToMainActivity()
                        }
                        
                        override fun onSplashAdClick(ad: CSJSplashAd?) {
                            // 广告点击
                        }
                    })
                }
                
                override fun onSplashLoadFail(error: CSJAdError?) {
                    // 加载失败，跳转到主界面
                    goToMainActivity()
                }
                
                // The ad view is attached only here, after rendering succeeds; onSplashLoadSuccess
                // only registers the close listener. removeAllViews clears anything already in the
                // container, so only one ad view is shown.
                override fun onSplashRenderSuccess(ad: CSJSplashAd?) {
                    // 渲染成功
                    splashContainer?.removeAllViews()
                    splashContainer?.addView(ad?.splashView)
                }
                
                override fun onSplashRenderFail(ad: CSJSplashAd?, error: CSJAdError?) {
                    // 渲染失败，跳转到主界面
                    goToMainActivity()
                }
            }, 3000) // 超时时间3秒
        } catch (e: Exception) {
            e.printStackTrace()
            goToMainActivity() // 捕获任何可能的异常，确保跳转
        }
    }
    
    /**
     * finish removes the splash screen from the back stack, so pressing Back in MainActivity does
     * not return to it.
     */
    private fun goToMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
