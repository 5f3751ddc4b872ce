package com.galnotra.sdk.common.constant

import android.content.Context

object Constants {
    object BroadcastConstants {
        /** The app-private action of the broadcasts that report async results (pay, LAB, game data) to the SDK. */
        @JvmStatic
        fun getRequiredAction(context: Context?): String = "${context?.packageName.orEmpty()}.galnotra.sdk.ACTION_RESULT"
    }

    object SPConstants {
        const val SP_NAME_LAST_ACCOUNT = "lilith_sdk_last_account"
    }

    /** The same table as the top-level HttpsConstants. */
    val HttpsConstants = com.galnotra.sdk.common.constant.HttpsConstants
}
