/*
 * Small view helpers of the SDK screens.
 */
package com.galnotra.sdk.base.ui.view

import android.view.View
import android.widget.EditText

fun View.doOnClick(block: (View) -> Unit) = setOnClickListener { block(it) }

/** The text typed, without surrounding blanks. */
fun EditText.getValue(): String = text.toString().trim()
