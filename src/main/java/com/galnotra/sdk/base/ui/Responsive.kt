/*
 * Sizes of SDK screens that follow the configuration (rotation, window size): a resolver reads
 * dimensions and drawables for a given configuration, the modal controller sets the panel width
 * from it, and the refresh helpers apply resolved values to views.
 */
package com.galnotra.sdk.base.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes

/**
 * Resources of a context made for config, so lookups use that configuration's qualifiers, such as
 * landscape dimens, rather than the current ones.
 */
class ResponsiveResolver(context: Context, config: Configuration) {
    private val res = context.createConfigurationContext(config).resources

    /**
     * Rounds to whole pixels and never returns 0 for a size that is not zero.
     */
    fun dimen(@DimenRes id: Int): Int = res.getDimensionPixelSize(id)

    fun drawable(@DrawableRes id: Int): Drawable? = res.getDrawable(id, null)

    /** Nine tenths of the screen width, at most the modal's maximum width. */
    val panelWidth: Int
        get() = minOf(res.displayMetrics.widthPixels * 9 / 10, dimen(R.dimen.lilith_sdk_modal_max_width))
}

interface ResponsiveRefreshable {
    fun onResponsiveConfigChanged(newConfig: Configuration)
}

/**
 * Sets the panel root's width when the screen is created and again on each configuration change.
 * It then hands the same resolver to onResolved, so text and spacing are refreshed with matching
 * values.
 */
class ResponsiveModalController(
    private val context: Context,
    private val root: View,
    private val onResolved: (ResponsiveResolver) -> Unit
) {
    fun applyInitialWidth() = resolve(context.resources.configuration)

    fun onConfigChanged(newConfig: Configuration) = resolve(newConfig)

    private fun resolve(config: Configuration) {
        val resolver = ResponsiveResolver(context, config)
        // Reassigning layoutParams, rather than only changing them, makes the view request a new
        // layout. root must already have layout params, or this throws.
        root.layoutParams = root.layoutParams.also { it.width = resolver.panelWidth }
        onResolved(resolver)
    }
}

/**
 * Uses the context's current configuration, for setting the size once before any configuration
 * change arrives.
 */
fun TextView.applyHintTextSize(@DimenRes id: Int) = refreshHintTextSize(id, ResponsiveResolver(context, resources.configuration))

fun TextView.refreshHintTextSize(@DimenRes id: Int, resolver: ResponsiveResolver) {
    // A view with no hint is left unchanged.
    val text = hint?.toString() ?: return
    // The size is applied as a span because TextView has no separate hint text size; the span
    // covers the whole hint.
    hint = SpannableString(text).apply { setSpan(AbsoluteSizeSpan(resolver.dimen(id)), 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE) }
}

fun TextView.refreshTextSize(@DimenRes id: Int, resolver: ResponsiveResolver) =
    setTextSize(TypedValue.COMPLEX_UNIT_PX, resolver.dimen(id).toFloat())

fun View.refreshMarginTop(@DimenRes id: Int, resolver: ResponsiveResolver) {
    // Views whose layout params have no margins are skipped without an error.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.topMargin = resolver.dimen(id)
    layoutParams = params
}

fun View.refreshBackground(@DrawableRes id: Int, resolver: ResponsiveResolver) {
    background = resolver.drawable(id)
}

fun View.refreshPaddingHorizontal(@DimenRes start: Int, @DimenRes end: Int, resolver: ResponsiveResolver) =
    setPaddingRelative(resolver.dimen(start), paddingTop, resolver.dimen(end), paddingBottom)

fun View.refreshPaddingVertical(@DimenRes id: Int, resolver: ResponsiveResolver) =
    setPaddingRelative(paddingStart, resolver.dimen(id), paddingEnd, resolver.dimen(id))
