/*
 * Launched through getIntent, which puts the url under VIDEO_URI. onCreate builds the WebView on
 * first access, allows JavaScript and autoplay, shows it and loads the url; onDestroy releases it.
 */
package it.obvara.android.rmc.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import it.obvara.android.rmc.activity.common.BaseActivity

val VIDEO_URI = "video_url"

/**
 * Plays the video at the VIDEO_URI url in a full-screen WebView; leaving the screen ends it.
 */
class WebviewVideoActivity : BaseActivity() {
    private val webView by lazy { WebView(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView.settings.javaScriptEnabled = true
        // Lets the video start playing without a tap.
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.webChromeClient = WebChromeClient()
        setContentView(webView)
        // Starting the activity without the extra throws here, because of the non-null assertion.
        webView.loadUrl(intent.getStringExtra(VIDEO_URI)!!)
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        fun getIntent(context: Context, url: String): Intent = Intent(context, WebviewVideoActivity::class.java).putExtra(VIDEO_URI, url)
    }
}
