package com.galnotra.sdk.common.constant

/** Why a verification code is sent; the game passes the ordinal. */
enum class SendCodeScene {
    LOGIN
}
