package it.mediaset.radiomodule.utils

import android.graphics.Color
import android.view.ViewGroup
import android.webkit.WebView

/**
 * Shows html in the WebView in textColor on backgroundColor ("#RRGGBB"); the container behind it
 * takes the background colour too.
 */
fun WebView.initWebView(container: ViewGroup, html: String, textColor: String, backgroundColor: String) {
    container.setBackgroundColor(Color.parseColor(backgroundColor))
    setBackgroundColor(Color.parseColor(backgroundColor))
    loadDataWithBaseURL(null, "<html><body style=\"color:$textColor;background-color:$backgroundColor\">$html</body></html>", "text/html", "UTF-8", null)
}

@JvmName("initWebViewOf")
fun initWebView(webView: WebView, container: ViewGroup, html: String, textColor: String, backgroundColor: String) =
    webView.initWebView(container, html, textColor, backgroundColor)
