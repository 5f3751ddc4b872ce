package com.galnotra.sdk.common.util

import android.content.Context
import android.util.Base64

object ExtendParmsEncode {
    /**
     * The phone number as the login protocol sends it: spaces and dashes dropped, then Base64
     * (URL-safe, no padding); null when what is left is not "+"? followed by 5 to 20 digits.
     */
    @JvmStatic
    fun getEnCodeNumber(context: Context?, phone: String): String? {
        val number = phone.replace(" ", "").replace("-", "")
        if (!number.matches(Regex("\\+?\\d{5,20}"))) return null
        return Base64.encodeToString(number.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
