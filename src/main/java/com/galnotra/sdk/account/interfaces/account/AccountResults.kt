/*
 * Results of account requests: a bind refused because the credentials belong to another account
 * (that account's ids and tokens, so the game can offer to switch to it), and a sent code.
 */
package com.galnotra.sdk.account.interfaces.account

class BindFailResult(val appUid: Long, val accountToken: String, val lilithId: Long, val lilithToken: String)

class SendCodeResult(val account: String)
