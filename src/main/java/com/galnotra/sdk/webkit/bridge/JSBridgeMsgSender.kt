package com.galnotra.sdk.webkit.bridge

import org.json.JSONObject

/** Sends a bridge method's answer back to the page. */
fun interface JSBridgeMsgSender {
    fun send(result: JSONObject)
}
