package com.galnotra.sdk.webkit.bridge

import org.json.JSONObject

/** A method a page may call by name through the SDK's JS bridge. */
interface JSBridgeFunc {
    fun invoke(context: JSBridgeContext, params: JSONObject, msgSender: JSBridgeMsgSender?)
}
