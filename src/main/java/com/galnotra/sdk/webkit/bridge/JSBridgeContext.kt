package com.galnotra.sdk.webkit.bridge

import android.app.Activity
import android.webkit.WebView

/** Where a bridge call came from: the page's activity and web view. */
class JSBridgeContext(val activity: Activity, val webView: WebView)
