/*
 * Receives the answers of ThirdAuthHandler's requests.
 */
package com.galnotra.sdk.account.base.observer

import org.json.JSONObject

/**
 * Subclasses implement onSuccess and onFail. ThirdAuthHandler calls the dispatch methods with the
 * request's fields as lastParam, so a subclass can tell which request answered.
 */
abstract class ThirdAuthObserver {
    protected abstract fun onSuccess(lastParam: Map<String, String?>, jsonObject: JSONObject)

    protected abstract fun onFail(lastParam: Map<String, String?>, retCode: Int)

    internal fun dispatchSuccess(lastParam: Map<String, String?>, data: JSONObject) = onSuccess(lastParam, data)

    internal fun dispatchFail(lastParam: Map<String, String?>, retCode: Int) = onFail(lastParam, retCode)
}
