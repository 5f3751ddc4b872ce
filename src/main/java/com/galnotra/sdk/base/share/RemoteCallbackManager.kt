package com.galnotra.sdk.base.share

import android.os.Bundle
import com.galnotra.sdk.base.service.SDKRemoteCallback
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps callbacks under a key while their action runs in another screen (ActionHandleActivity),
 * which answers through the key.
 */
class RemoteCallbackManager private constructor() {
    private val callbacks = ConcurrentHashMap<String, SDKRemoteCallback>()

    /** The key to answer through; a null callback gets a key that answers nobody. */
    fun registerRemoteCallback(callback: SDKRemoteCallback?): String {
        val key = UUID.randomUUID().toString()
        if (callback != null) callbacks[key] = callback
        return key
    }

    fun popRemoteCallback(key: String?): SDKRemoteCallback? = key?.let { callbacks.remove(it) }

    /** Answers the callback under the key once; later calls with the same key do nothing. */
    fun callbackRemote(key: String?, success: Boolean, code: Int, data: Bundle?) {
        popRemoteCallback(key)?.onResult(success, code, data)
    }

    companion object {
        private val instance = RemoteCallbackManager()

        @JvmStatic
        fun getInstance(): RemoteCallbackManager = instance
    }
}
