/*
 * Holds the settings passed to SDKFullScreenWebActivity as a Serializable intent extra. Only url
 * is a constructor property, so the generated equals, hashCode and copy use url alone. The other
 * fields are mutable and set after construction, as BrowserStarter does with title, orientation
 * and showHeader.
 */
package com.galnotra.sdk.base.web

import java.io.Serializable

data class WebViewParams(
    val url: String
) : Serializable {
    var bgWebView: String? = null
    var bgHeader: String? = null
    var showHeader = true
    var bgTitle: String? = null
    var title: String? = null
    /**
     * -1 is the default here, in the other resource-id fields and in orientation; BrowserStarter
     * passes -1 through when the caller gives no orientation.
     */
    var returnRes = -1
    var showBackBtn = true
    var closeRes = -1
    var showCloseBtn = true
    var refreshRes = -1
    var showLoading = false
    var loadingContent: String? = null
    var bgProgress: String? = null
    var showProgress = true
    var errorPanelIcon = -1
    var bgErrPanelText: String? = null
    var bgErrPanelRetry: String? = null
    var bgErrPanelRetryText: String? = null
    var bgErrPanelClose: String? = null
    var showErrPanelCloseBtn = true
    var orientation = -1
    var ua: String = ""

    /**
     * Cuts the url at its first '?', so query parameters never reach the trace log that prints
     * this object: "a/p?t=1" shows as "a/p". bgErrPanelClose and ua are not printed.
     */
    override fun toString(): String {
        return "WebviewParams{" +
                "bgWebView='" + bgWebView + '\'' +
                ", bgHeader='" + bgHeader + '\'' +
                ", showHeader=" + showHeader +
                ", bgTitle='" + bgTitle + '\'' +
                ", title='" + title + '\'' +
                ", returnRes=" + returnRes +
                ", showBackBtn=" + showBackBtn +
                ", closeRes=" + closeRes +
                ", showCloseBtn='" + showCloseBtn + '\'' +
                ", refreshRes=" + refreshRes +
                ", showLoading=" + showLoading +
                ", loadingContent='" + loadingContent + '\'' +
                ", bgProgress='" + bgProgress + '\'' +
                ", showProgress=" + showProgress +
                ", errorPanelIcon=" + errorPanelIcon +
                ", bgErrPanelText='" + bgErrPanelText + '\'' +
                ", bgErrPanelRetry='" + bgErrPanelRetry + '\'' +
                ", bgErrPanelRetryText='" + bgErrPanelRetryText + '\'' +
                ", showErrPanelCloseBtn='" + showErrPanelCloseBtn + '\'' +
                ", orientation=" + orientation +
                ", url='" + url.substringBefore('?') + '\'' +
                '}'
    }
}
