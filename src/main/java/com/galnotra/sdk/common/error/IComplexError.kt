package com.galnotra.sdk.common.error

import android.content.Context

/** An error that can give its own user text for a code. */
interface IComplexError {
    fun getErrorMsg(context: Context, errCode: Int): String?
}
